/*
 * Sends workflow mail to people outside the user base. sendMailExported turns an issue id into an
 * issue and takes the sender address, sender name and reply-to from the notification provider for
 * the issue's project. It merges those with the caller's headers and hands everything to sendMail.
 * sendMail looks up the sending controller bean by name, calls its trySendMail and then logs two
 * statistics events. SendMailHeaderContainer gathers extra headers from callers before sending.
 */
package jetbrains.youtrack.mailbox.sendMail

import java.util.HashMap

import jetbrains.youtrack.api.notifications.SendingEmailController
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlin.jvm.JvmStatic

object UnregisteredUserNotificationUtils {

    fun sendMail(fromPersonal: String?, fromEmail: String, to: String, cc: String?, bcc: String?,
                 subject: String, body: String, issue: XdIssue?, headers: Map<String, String> = mapOf()) {
        // the controller bean name is its interface name with a lower-case first letter
        val emailController = ServiceLocator.getBean(SendingEmailController::class.java.simpleName.let { it.take(1).lowercase() + it.drop(1) }) as SendingEmailController
        emailController.trySendMail(issue, fromPersonal, fromEmail, to, cc, bcc, subject, body, headers)
        // Both events are logged once trySendMail returns, including when the mail limit dropped
        // the message without an error.
        statisticsService.logServerEvent(ServiceLocator.getBean("notificationToUnregisteredUserSent") as StatisticsProvider)
        statisticsService.logServerEvent(ServiceLocator.getBean("notificationFromWorkflowToUnregistered") as StatisticsProvider)
    }

    @JvmStatic
    fun sendMailExported(fromName: String?, to: String, cc: String?, bcc: String?,
                         subject: String, body: String,
                         issueId: String?,
                         headers: SendMailHeaderContainer = SendMailHeaderContainer()) {

        val notificationProvider = jetbrains.youtrack.api.notifications.notificationProvider
        val issue = jetbrains.youtrack.api.service.issueByIdProvider.getIssueById(issueId)
        val project = issue?.project
        val fromEmail = notificationProvider.getFromEmailFor(project)
        // An explicit fromName wins over the project's configured sender name.
        val fromPersonal = fromName ?: notificationProvider.getFromPersonalFor(project)
        // Create or not a reply to email
        val replyTo = notificationProvider.getReplyToEmail(issue, project)

        val allHeaders = mutableMapOf<String, String>()
        // Caller headers are copied first, so a provider Reply-To replaces one the caller set.
        // When the provider returns null, the caller's Reply-To is kept.
        allHeaders.putAll(headers.headers)
        if (replyTo != null) {
            allHeaders["Reply-To"] = replyTo
        }

        sendMail(fromPersonal, fromEmail, to, cc, bcc, subject, body, issue, allHeaders)
    }

    @JvmStatic
    fun getSendMailHeaderContainer() = SendMailHeaderContainer()

    /**
     * Wraps a mutable map, and putting the same key twice keeps only the last value.
     */
    class SendMailHeaderContainer {
        val headers = HashMap<String, String>()

        @PluginSandbox
        fun put(key: String, value: String) {
            headers.put(key, value)
        }
    }
}
