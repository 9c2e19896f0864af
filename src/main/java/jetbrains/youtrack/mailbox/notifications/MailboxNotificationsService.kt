/*
 * Turns mailbox-processing events into queued email notifications: issues or comments created from
 * mail, senders that can't be resolved, missing permissions, failed commands, a broken mailbox
 * connection and a bad workflow. Each public method picks a notification case bean and hands it to
 * renderAndNotify, which creates persist jobs through notificationPersistService and persists them
 * right away. Extra notification data comes from a callback or a closure object that runs during
 * rendering. Failure notices carry an In-Reply-To header built from the fetched message id, while
 * bad-workflow notices are queued on userActionJobProcessor rather than persisted immediately.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.charisma.persistence.customfields.userActionJobProcessor
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.commentNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.main.messageIdNotificationProperty
import jetbrains.youtrack.notifications.persist.notificationPersistService
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.stereotype.Service
import java.util.Locale

@Service(value = "mailboxNotificationService")
class MailboxNotificationsService {

    /**
     * Queue a notification about issue submitted from mail.
     *
     * @param issue Issue instance.
     * @param author an author to be notified
     * @param message current message from mailbox
     */
    fun notifyAboutIssue(issue: Entity, author: XdUser, password: String?, ruleMaintainer: Entity, message: FetchedMessage?, wikifiedTextBody: String?) {
        // The author's notification profile gates the whole method: if mailbox notifications are
        // disabled, nothing is queued and no quoted body is built.
        if (userProfileService.getNotificationsProfile(author).isMailboxNotificationsEnabled) {
            // A quoted body exists only when a message is given; with a null message, fillData
            // leaves the in-reply text unset.
            val quotedBody = message?.let { getQuotedBody(it, wikifiedTextBody) }
            val xdIssue = issue.toXd<XdIssue>()
            // The lambda does not run here; it is wrapped by renderAndNotify and fills the
            // NotificationData when the persist job renders it, with the issue also passed as
            // context.
            renderAndNotify(author, mailboxSubmittedIssueNotificationCase, xdIssue) { data: NotificationData ->
                fillData(data, xdIssue, author, password, quotedBody, ruleMaintainer)
                // Storing the mailbox message id lets the notification refer back to the original
                // mail; it is skipped when there is no message.
                message?.let { data.set(messageIdNotificationProperty, it.id) }
            }
        }
    }

    /**
     * Queue a notification about comment submitted from mail.
     *
     * @param comment Comment instance.
     * @param author an author to be notified
     * @param message current message from mailbox
     */
    fun notifyAboutComment(comment: Entity, author: XdUser, password: String?, ruleMaintainer: Entity, message: FetchedMessage?, wikiAdaptedTextBody: String?) {
        if (userProfileService.getNotificationsProfile(author).isMailboxNotificationsEnabled) {
            val quotedBody = message?.let { getQuotedBody(it, wikiAdaptedTextBody) }
            val xdComment = comment.toXd<XdIssueComment>()
            // The comment's parent issue serves both as rendering context and as the issue
            // snapshot, so comment notices are tied to the same issue as issue notices.
            renderAndNotify(author, mailboxSubmittedCommentNotificationCase, xdComment.issue) { data: NotificationData ->
                fillData(data, xdComment.issue, author, password, quotedBody, ruleMaintainer)
                // The comment entity is added on top of the common data set by fillData.
                data.set(commentNotificationProperty, xdComment.entity)
                message?.let { data.set(messageIdNotificationProperty, it.id) }
            }
        }
    }

    /**
     * Sets the data shared by issue and comment notices: the recipient is always the author, and
     * the issue is stored as a snapshot adapter. When a password is given, the recipient is also
     * stored as the new user together with that password.
     */
    private fun fillData(data: NotificationData, issue: XdIssue, to: XdUser, password: String?, quotedBody: String?, ruleMaintainer: Entity) {
        data[recipientNotificationProperty] = to.entity
        data.set(issueNotificationProperty, IssueEntitySnapshotAdapter(issue))
        if (password != null) {
            data[newUserNotificationProperty] = to.entity
            data[passwordNotificationProperty] = password
        }
        if (quotedBody != null) {
            data[inReplyTextNotificationProperty] = quotedBody
        }
        // The rule maintainer is set in every case, whatever the password and quoted body are.
        data[ruleMaintainerNotificationProperty] = ruleMaintainer
    }

    /**
     * notify user, that it's mail address can't be associated with user
     *
     * @param relatedProject project of issue, that should be created or updated
     * @param message        mail message corresponding to issue that should be created or updated
     * @param userToNotify   - who should receive notification
     */
    fun notifyCantResolveUser(relatedProject: Entity, message: FetchedMessage, userToNotify: XdUser) {
        // The message id is wrapped in angle brackets as the In-Reply-To header requires, so
        // "abc@host" becomes "<abc@host>" and mail clients can thread this notice under the
        // original mail. No context issue is passed.
        renderAndNotify(userToNotify, mailboxBadUserNotificationCase
                , null, mapOf("In-Reply-To" to ("<" + message.id + ">")), MailboxNotificationsServiceNotifyCantResolveUserClosure(userToNotify, message, relatedProject))
    }

    /**
     * notify maintainer, that the resolved user has no rights to create an issue
     *
     * @param relatedProject project of issue, that should be created or updated
     * @param message        mail message corresponding to issue that should be created or updated
     * @param maintainer     user, that maintain this mailbox
     */
    fun notifyResolvedUserHasNoRightsToCreateIssue(relatedProject: Entity, message: FetchedMessage, maintainer: XdUser) {
        // The notice goes to the mailbox maintainer, not to the sender whose mail was rejected.
        renderAndNotify(maintainer, mailboxBadPermissionUserNotificationCase
                , null
                , mapOf("In-Reply-To" to ("<" + message.id + ">"))
                , MailboxNotificationsServiceNotifyResolvedUserHasNoRightsToCreateIssueClosure(maintainer, message, relatedProject)
        )
    }

    /**
     * insufficient permissions to create comment
     *
     * @param relatedIssue   issue, that should be created or updated
     * @param message        mail message corresponding to issue that should be created or updated
     * @param maintainer     user, that maintain this mailbox
     */
    fun notifyResolvedUserHasNoRightsToCreateComment(relatedIssue: XdIssue, message: FetchedMessage, maintainer: XdUser) {
        // The issue is given only to the closure, not as the context issue of renderAndNotify.
        renderAndNotify(maintainer, mailboxInsufficientPermissionsToCommentCase
                , null
                , mapOf("In-Reply-To" to ("<" + message.id + ">"))
                , MailboxNotificationsServiceNotifyResolvedUserHasNoRightsToCreateCommentClosure(maintainer, message, relatedIssue)
        )
    }

    /**
     * Can't execute command
     *
     * @param commandList command that wasn't executed
     * @param message     mail message corresponding to commandList
     * @param userToNotify user, that should be notified
     */
    fun notifyCantExecuteCommand(commandList: ICommandList, message: FetchedMessage, userToNotify: XdUser) {
        renderAndNotify(userToNotify
                , mailboxBadCommandNotificationCase
                , null
                , mapOf("In-Reply-To" to ("<" + message.id + ">"))
                , MailboxNotificationsServiceNotifyCantExecuteCommandClosure(userToNotify, commandList, message)
        )
    }

    fun notifyMailboxIntegrationBroken(userToNotify: XdUser, e: Exception) {
        // No In-Reply-To header is added, since no single message is involved here.
        renderAndNotify(userToNotify, mailboxBrokenConnectionNotificationCase, null, null, MailboxNotificationsServiceNotifyMailboxIntegrationBrokenClosure(userToNotify, e))
    }

    fun notifyBadWorkflow(userToNotify: XdUser, e: Exception) {
        // Unlike the other notices, this one is not persisted during the call. It is queued as a
        // job that receives this service, so the notice is created when the job processor runs it.
        userActionJobProcessor.queue(MailboxNotificationsServiceNotifyBadWorkflowClosure(this, userToNotify, e))
    }


    /**
     * The optional arguments default to null. The persist service returns a collection of jobs for
     * the recipient and case, and each one is persisted in turn before the method returns.
     */
    internal fun renderAndNotify(
            xdRecipient: XdUser,
            notificationCase: NotificationCase,
            ctxIssue: XdIssue? = null,
            emailHeaders: Map<String, String>? = null,
            updateData: ((NotificationData) -> Unit)? = null) {
        // The caller's updateData is wrapped together with the context issue, recipient and case,
        // so the data is filled only while rendering.
        notificationPersistService.createNotificationPersistJobs(
                notificationCase, null, xdRecipient,
                ctxIssue, null, emailHeaders,
                MailboxNotificationsServiceRenderAndNotifyClosure(ctxIssue, xdRecipient, notificationCase, updateData)
        ).forEach { it.persist() }
    }

    /**
     * Each case getter looks up a bean from ServiceLocator on every access, with no caching. The
     * bean name is the simple class name with its first character lowercased, e.g.
     * MailboxSubmittedIssueNotificationCase gives mailboxSubmittedIssueNotificationCase.
     */
    private val mailboxSubmittedIssueNotificationCase: MailboxSubmittedIssueNotificationCase
        get() = ServiceLocator.getBean(MailboxSubmittedIssueNotificationCase::class.java.simpleName.run { take(1).lowercase(Locale.getDefault()) + drop(1) }) as MailboxSubmittedIssueNotificationCase

    private val mailboxSubmittedCommentNotificationCase: MailboxSubmittedCommentNotificationCase
        get() = ServiceLocator.getBean(MailboxSubmittedCommentNotificationCase::class.java.simpleName.run { take(1).lowercase(Locale.getDefault()) + drop(1) }) as MailboxSubmittedCommentNotificationCase

    private val mailboxBadUserNotificationCase: MailboxBadUserNotificationCase
        get() = ServiceLocator.getBean(MailboxBadUserNotificationCase::class.java.simpleName.run { take(1).lowercase(Locale.getDefault()) + drop(1) }) as MailboxBadUserNotificationCase

    private val mailboxBadPermissionUserNotificationCase: MailboxBadPermissionUserNotificationCase
        get() = ServiceLocator.getBean(MailboxBadPermissionUserNotificationCase::class.java.simpleName.run { take(1).lowercase(Locale.getDefault()) + drop(1) }) as MailboxBadPermissionUserNotificationCase

    /**
     * The bean name comes from InsufficientPermissionsToCommentCase, giving
     * insufficientPermissionsToCommentCase without a mailbox prefix. This getter lowercases with
     * Locale.ROOT, while the others use the default locale.
     */
    private val mailboxInsufficientPermissionsToCommentCase: InsufficientPermissionsToCommentCase
        get() = ServiceLocator.getBean(InsufficientPermissionsToCommentCase::class.java.simpleName.run { take(1).lowercase(Locale.ROOT) + drop(1) }) as InsufficientPermissionsToCommentCase

    private val mailboxBadCommandNotificationCase: MailboxBadCommandNotificationCase
        get() = ServiceLocator.getBean(MailboxBadCommandNotificationCase::class.java.simpleName.run { take(1).lowercase(Locale.getDefault()) + drop(1) }) as MailboxBadCommandNotificationCase

    private val mailboxBrokenConnectionNotificationCase: MailboxBrokenConnectionNotificationCase
        get() = ServiceLocator.getBean(MailboxBrokenConnectionNotificationCase::class.java.simpleName.run { take(1).lowercase(Locale.getDefault()) + drop(1) }) as MailboxBrokenConnectionNotificationCase

    /**
     * This getter is internal rather than private, so other code in the module can reach this
     * case.
     */
    internal val mailboxBadWorkflowNotificationCase: MailboxBadWorkflowNotificationCase
        get() = ServiceLocator.getBean(MailboxBadWorkflowNotificationCase::class.java.simpleName.run { take(1).lowercase(Locale.getDefault()) + drop(1) }) as MailboxBadWorkflowNotificationCase

    /**
     * Builds the quoted header block as newline-terminated lines for From, then Sent if a date is
     * known, then Subject, followed by the body. A null body yields only the header lines, e.g.
     * "From …\nSubject …\n".
     */
    private fun getQuotedBody(message: FetchedMessage, wikiAdaptedTextBody: String?): String {
        val newLine = '\n'
        return buildString {
            append(localizer.localizedMsg("NotificationsService.From_{email}", message.fromEmail))
            append(newLine)
            // With no sent date the Sent line is left out entirely; otherwise the date's
            // toString() is put into the localized message.
            message.message.sentDate?.let {
                append(localizer.localizedMsg("NotificationsService.Sent_{date}", it.toString()))
                append(newLine)
            }
            append(localizer.localizedMsg("NotificationsService.Subject_{0}", message.subject))
            append(newLine)
            append(wikiAdaptedTextBody ?: "")
        }
    }

    companion object : KLogging()
}
