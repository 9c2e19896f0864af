/*
 * Builds and persists confirmation notifications for issues and comments that a mailbox rule
 * created from a fetched email. The public methods branch on the rule's project type: helpdesk
 * issues go to the helpdesk reporter service, while default projects build email-only persist jobs
 * only when the author enabled mailbox notifications. The job builder snapshots the issue under
 * the author's identity, sets the issue and header, then runs a caller lambda that adds the
 * comment and the shared fields from fillData, including a quoted copy of the incoming message.
 */
package jetbrains.youtrack.mailbox.notifications

import java.text.SimpleDateFormat
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.api.heldesk.HelpdeskChannel
import jetbrains.youtrack.api.heldesk.helpdeskReporterService
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationPersistJob
import jetbrains.youtrack.api.notifications.commentNotificationProperty
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.isYoutrackHosted
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.mailbox.Localization
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.main.messageIdNotificationProperty
import jetbrains.youtrack.notifications.persist.NotificationChannelType
import jetbrains.youtrack.notifications.persist.notificationPersistService
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class MailboxConfirmationNotificationService {

    /**
     * Persists confirmation jobs for an issue created from an email, with the author as the
     * recipient; message and renderedTextBody become the quoted reply text.
     */
    fun notifyAboutIssue(rule: XdMailboxRule,
                         issue: XdIssue,
                         author: XdUser,
                         password: String?,
                         message: FetchedMessage,
                         renderedTextBody: String) {
        when (rule.project.type) {
            // Helpdesk projects use the helpdesk reporter's own jobs on the email channel; the
            // author's mailbox setting, the rule, password and message play no part here.
            XdProjectType.HELPDESK ->
                helpdeskReporterService.createConfirmationNotificationPersistJobs(author, issue, HelpdeskChannel.EMAIL)
                        .forEach { it.persist() }
            // Default projects persist nothing unless the author's notifications profile has
            // mailbox notifications enabled.
            XdProjectType.DEFAULT ->
                if (userProfileService.getNotificationsProfile(author).isMailboxNotificationsEnabled) {
                    createMailboxConfirmationNotificationPersistJobs(author, getMailboxSubmittedIssueNotificationCase(), issue) {
                        fillData(rule, author, password, message, renderedTextBody)
                    }.forEach { it.persist() }
                }
            else ->
                throw IllegalStateException("Unknown project type")
        }
    }

    /**
     * Same flow as notifyAboutIssue for a comment; the context issue is the comment's issue, and
     * the comment entity is set before the shared fields.
     */
    fun notifyAboutComment(rule: XdMailboxRule,
                           comment: XdIssueComment,
                           author: XdUser,
                           password: String?,
                           message: FetchedMessage,
                           renderedTextBody: String) {
        when (rule.project.type) {
            XdProjectType.HELPDESK -> {
                // do nothing
            }
            XdProjectType.DEFAULT ->
                if (userProfileService.getNotificationsProfile(author).isMailboxNotificationsEnabled) {
                    createMailboxConfirmationNotificationPersistJobs(author, getMailboxSubmittedCommentNotificationCase(), comment.issue) {
                        set(commentNotificationProperty, comment.entity)
                        fillData(rule, author, password, message, renderedTextBody)
                    }.forEach { it.persist() }
                }
            else ->
                throw IllegalStateException("Unknown project type")
        }
    }

    /**
     * Adds the fields shared by issue and comment confirmations; it runs last in the builder,
     * after the issue snapshot and header are set.
     */
    private fun NotificationData.fillData(rule: XdMailboxRule,
                                          recipient: XdUser,
                                          password: String?,
                                          message: FetchedMessage,
                                          renderedTextBody: String) {
        set(recipientNotificationProperty, recipient.entity)
        set(inReplyTextNotificationProperty, getQuotedBody(message, renderedTextBody))
        // The new-user and password properties are written together and only when a password is
        // supplied; with null neither is set.
        if (password != null) {
            set(newUserNotificationProperty, recipient.entity)
            set(passwordNotificationProperty, password)
        }
        set(ruleMaintainerNotificationProperty, rule.maintainer.entity)
        set(isHostedNotificationProperty, isYoutrackHosted())
        set(messageIdNotificationProperty, message.id)
    }

    private fun getMailboxSubmittedIssueNotificationCase(): MailboxSubmittedIssueNotificationCase {
        // The bean name lowercases the first character of the simple class name, e.g.
        // MailboxSubmittedIssueNotificationCase becomes mailboxSubmittedIssueNotificationCase; the
        // lookup repeats on every call.
        val beanName = MailboxSubmittedIssueNotificationCase::class.java.let { it.simpleName.take(1).lowercase() + it.simpleName.drop(1) }
        return ServiceLocator.getBean(beanName) as MailboxSubmittedIssueNotificationCase
    }

    private fun getMailboxSubmittedCommentNotificationCase(): MailboxSubmittedCommentNotificationCase {
        val beanName = MailboxSubmittedCommentNotificationCase::class.java.let { it.simpleName.take(1).lowercase() + it.simpleName.drop(1) }
        return ServiceLocator.getBean(beanName) as MailboxSubmittedCommentNotificationCase
    }

    /**
     * Wraps the common persist-job factory with fixed choices: the recipient as the user, null for
     * the other optional arguments, false for the flag, and email as the only channel.
     */
    private fun createMailboxConfirmationNotificationPersistJobs(xdRecipient: XdUser,
                                                                 notificationCase: NotificationCase,
                                                                 ctxIssue: XdIssue,
                                                                 updateData: (NotificationData.() -> Unit)? = null): List<NotificationPersistJob> {
        return notificationPersistService.createCommonCaseNotificationPersistJobs(notificationCase, null, xdRecipient, null, false, ctxIssue, null, ONLY_EMAIL) {
            // the issue snapshot is taken on behalf of the recipient
            val snapshot = try {
                // The switch sits inside try so the finally clears the temporary principal even
                // when the switch or the snapshot throws.
                principalManager.setTemporaryServerPrincipal(xdRecipient)
                IssueEntitySnapshotAdapter(ctxIssue)
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
            set(issueNotificationProperty, snapshot)
            set(headerNotificationProperty, notificationCase.header.value)
            // Caller data runs last, so it can add to or overwrite the issue and header values set
            // above; a null lambda skips it.
            updateData?.invoke(this)
        }
    }

    /**
     * Produces a from line, a sent-date line only when the message has a sent date, a subject
     * line, then the body, which gets no trailing newline.
     */
    private fun getQuotedBody(message: FetchedMessage, wikiAdaptedTextBody: String): String {
        val newLine = '\n'
        return StringBuilder().run {
            append(Localization.fromEmail(message.fromEmail)).append(newLine)
            message.message.sentDate?.let {
                val sentDateFormat = SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss zzz")
                // Dates use the application's configured time zone, not the JVM default: a message
                // sent at 12:00 UTC with an application zone of UTC+2 prints 14:00.
                sentDateFormat.timeZone = xdApplicationMetaData.timezone.toTimeZone()
                append(Localization.sentDate(sentDateFormat.format(it))).append(newLine)
            }
            append(Localization.subject(message.subject)).append(newLine)
            append(wikiAdaptedTextBody)
        }.toString()
    }

    companion object : KLogging() {
        /**
         * Passed to every job factory call, limiting these confirmations to email.
         */
        private val ONLY_EMAIL = setOf<NotificationChannelType>(NotificationChannelType.EMAIL)
    }
}
