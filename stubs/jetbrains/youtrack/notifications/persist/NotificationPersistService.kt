// Stand-in for YouTrack's notification persisting: makes the mail jobs of notification cases and of plain e-mails.
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.api.notifications.MailMessageBuilder
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationPersistJob
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.notificationProvider
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.threadingEmailController
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.sending.NotificationRenderer
import jetbrains.youtrack.notifications.sending.plainTextUtil

enum class NotificationChannelType { EMAIL }

object NotificationPersistService {
    /** The jobs that mail [case] to [recipient] (none if he has no e-mail, is banned, or e-mail is not among [channels]). */
    fun createSystemCaseNotificationPersistJobs(case: NotificationCase, initiator: XdUser?, recipient: XdUser, issue: XdIssue?,
                                                emailHeaders: Map<String, String>?, channels: Set<NotificationChannelType>?,
                                                fill: NotificationData.() -> Unit): List<NotificationPersistJob> {
        if (channels != null && NotificationChannelType.EMAIL !in channels) return emptyList()
        return createEmailPersistJobs(recipient, issue, emailHeaders) {
            val data = NotificationData()
            data[headerNotificationProperty] = case.header.value
            data[recipientNotificationProperty] = recipient.entity
            data.fill()
            NotificationRenderer.render(case, data)
        }
    }

    /**
     * The job that mails [content] (subject and body, made only for a job) to [recipient] (none if he has no e-mail or
     * is banned); about [issue], if given: from its project's sender, with its Reply-To, in its e-mail thread.
     */
    internal fun createEmailPersistJobs(recipient: XdUser, issue: XdIssue?, emailHeaders: Map<String, String>?,
                                        content: () -> Pair<String, String>): List<NotificationPersistJob> {
        val email = recipient.email?.takeIf { it.isNotBlank() && !recipient.banned } ?: return emptyList()
        val (subject, body) = content()
        val project = issue?.project
        val headers = LinkedHashMap(emailHeaders.orEmpty())
        notificationProvider.getReplyToEmail(issue, project)?.let { headers["Reply-To"] = it }
        issue?.let { threadingEmailController.includeInEmailThread(it, headers) }
        return listOf(createOpenEmailPersistJob(notificationProvider.getFromEmailFor(project), notificationProvider.getFromPersonalFor(project),
            email, null, null, subject, body, headers, issue, text = body))
    }

    fun createNotificationPersistJobs(case: NotificationCase, initiator: XdUser?, recipient: XdUser, issue: XdIssue?, reason: Any?,
                                      emailHeaders: Map<String, String>?, fill: NotificationData.() -> Unit): List<NotificationPersistJob> =
        createSystemCaseNotificationPersistJobs(case, initiator, recipient, issue, emailHeaders, null, fill)

    fun createCommonCaseNotificationPersistJobs(case: NotificationCase, initiator: XdUser?, recipient: XdUser, emailHeaders: Map<String, String>?,
                                                flag: Boolean, issue: XdIssue?, reason: Any?, channels: Set<NotificationChannelType>?,
                                                fill: NotificationData.() -> Unit): List<NotificationPersistJob> =
        createSystemCaseNotificationPersistJobs(case, initiator, recipient, issue, emailHeaders, channels, fill)

    /** The job that mails a ready message to comma-separated addresses: the HTML [body] and its [text] part (the body as plain text). */
    fun createOpenEmailPersistJob(fromEmail: String, fromPersonal: String?, toEmails: String, ccEmails: String?, bccEmails: String?,
                                  subject: String, body: String, headers: Map<String, String>, issue: XdIssue?,
                                  text: String = plainTextUtil.toPlainText(body)) = NotificationPersistJob {
        MailMessageBuilder().apply {
            setFrom(fromEmail, fromPersonal)
            toEmails.split(',').filter { it.isNotBlank() }.forEach { addTo(it, null) }
            ccEmails?.split(',')?.filter { it.isNotBlank() }?.forEach { addCc(it, null) }
            bccEmails?.split(',')?.filter { it.isNotBlank() }?.forEach { addBcc(it, null) }
            setSubject(subject)
            setText(text, body)
            addCustomHeaders(headers)
        }.send()
    }
}

val notificationPersistService = NotificationPersistService
