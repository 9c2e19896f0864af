/*
 * Queues an outgoing email as a persisted notification job rather than sending it immediately.
 * sendMail builds the header map, lets the threading controller add issue-threading headers when
 * an issue is given, prefixes the body with the project's delimiter when enabled, then creates and
 * persists the job.
 */
package jetbrains.youtrack.mailbox.sendMail

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.api.notifications.getFormattedEmailDelimiter
import jetbrains.youtrack.api.notifications.getUseEmailDelimiter
import jetbrains.youtrack.api.notifications.threadingEmailController
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.notifications.persist.notificationPersistService
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class EmailSender {
    companion object : KLogging() {}

    fun sendMail(
            relatedIssue: XdIssue?,
            fromPersonal: String?,
            fromEmail: String,
            toEmails: String,
            ccEmails: String?,
            bccEmails: String?,
            subject: String,
            body: String,
            customHeaders: Map<String, String> = emptyMap()) {
        val headers = mutableMapOf<String, String>()
        // Caller headers go in first, so the host header below overwrites any caller-supplied
        // X-YouTrack-Host, and threading headers are added afterwards.
        headers += customHeaders
        headers["X-YouTrack-Host"] = xdNotificationsConfig.baseUrlHost
        relatedIssue?.let {
            threadingEmailController.includeInEmailThread(it, headers)
        }

        notificationPersistService.createOpenEmailPersistJob(
                fromEmail, fromPersonal, toEmails, ccEmails, bccEmails,
                subject, addEmailDelimiterFor(body, relatedIssue), headers, relatedIssue
        ).persist()
    }

    /**
     * With the delimiter enabled, a delimiter "D" and body "Hi" give "D\n\nHi"; a null issue or a
     * disabled delimiter returns the body unchanged.
     */
    private fun addEmailDelimiterFor(body: String, issue: XdIssue?): String {
        return if (issue != null && issue.project.getUseEmailDelimiter()) {
            "${issue.project.getFormattedEmailDelimiter()}\n\n$body"
        } else {
            body
        }
    }
}
