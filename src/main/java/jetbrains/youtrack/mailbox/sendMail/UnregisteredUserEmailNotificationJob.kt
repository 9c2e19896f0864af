/*
 * A notification job that emails one prepared message to addresses given as comma-separated
 * strings. sendNotification first builds a listener that logs the result and counts successes in
 * statistics. It then fills a MailMessageBuilder with recipients, sender, subject, text,
 * Message-ID and custom headers, and calls send.
 */
package jetbrains.youtrack.mailbox.sendMail

import java.util.concurrent.atomic.AtomicInteger

import jetbrains.youtrack.api.notifications.MailMessageBuilder
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.notifications.sending.NotificationJob
import jetbrains.youtrack.notifications.sending.mailSendListenerFactory
import jetbrains.youtrack.notifications.sending.mailingService
import jetbrains.youtrack.notifications.sending.plainTextUtil

import mu.KLogging

class UnregisteredUserEmailNotificationJob(private val fromEmail: String,
                                           private val fromPersonal: String?,
                                           private val toEmails: String,
                                           private val toPersonal: String?,
                                           private val ccEmails: String?,
                                           private val subject: String,
                                           private val body: String,
                                           private val messageId: String,
                                           private val emailHeaders: Map<String, String>) :
        NotificationJob("$JOB_PREFIX:${uniqueId()}:EM") {

    companion object : KLogging() {
        /**
         * AtomicInteger keeps ids distinct when jobs are created on several threads at once.
         */
        private val EMAIL_JOB_COUNTER = AtomicInteger(0)
        private fun uniqueId(): Int {
            return EMAIL_JOB_COUNTER.incrementAndGet()
        }
        private const val JOB_PREFIX = "u"
    }

    override fun getContentInfo() = "[$messageId]"

    override fun getReasonInfo() = "[]"

    /**
     * Returns the raw comma-separated string, blanks included.
     */
    override fun getRecipientInfo() = toEmails

    override fun sendNotification(): Boolean {
        val listener = mailSendListenerFactory.createContainerAwareListener(
                { recipients ->
                    logSuccess()
                    // Adds the number of recipients the listener reports, not one per job.
                    statisticsService.incForInstance(
                            StatisticsFeatureDescription("notification", "email"),
                            recipients.size)
                },
                { exception ->
                    logFailure(exception)
                })

        val builder = MailMessageBuilder(listener)
        builder.setService(mailingService)
        // "a@x, ,b@x" yields a@x and b@x because blank pieces are dropped; pieces are not trimmed,
        // so " b@x" keeps its space.
        toEmails.split(",").filter { !it.isBlank() }.forEach { builder.addTo(it, toPersonal) }
        builder.setFrom(fromEmail, fromPersonal)
        builder.setSubject(subject)
        builder.setText(plainTextUtil.toPlainText(body), body)
        builder.addCustomHeader("Message-ID", messageId)
        builder.addCustomHeaders(emailHeaders)
        // A null ccEmails adds no CC at all; CC entries get no personal name.
        ccEmails?.split(",")?.filter { !it.isBlank() }?.forEach { builder.addCc(it, null) }
        builder.send()
        // The result does not depend on delivery, which is reported only through the listener.
        return true
    }

}
