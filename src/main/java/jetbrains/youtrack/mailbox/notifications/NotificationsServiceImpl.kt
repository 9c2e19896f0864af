/*
 * Sends mail notifications about messages pulled from a mailbox. Authors get confirmations of
 * issues or comments created from their mail, and users or maintainers get warnings when a sender
 * can't be resolved, lacks permission, a command fails or a cron expression is rejected. Each
 * public method fills NotificationData through a lambda that it hands to renderAndNotify.
 * renderAndNotify sets the recipient as a temporary server principal, has
 * notificationChannelService build jobs for the given case, schedules them, and then clears the
 * principal. The notification case beans are fetched from ServiceLocator each time their property
 * is read rather than injected once.
 */
package jetbrains.youtrack.mailbox.notifications

import javax.mail.MessagingException

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.scheduling.SchedulingOptions
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.notifications.analyzer.notificationChannelService
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.stereotype.Service

import jetbrains.springframework.configuration.runtime.ServiceLocator

@Service("mailboxNotificationService")
class NotificationsServiceImpl : NotificationsService {

    /**
     * Each getter calls ServiceLocator on every access, and the cast throws ClassCastException if
     * the named bean has another type.
     */
    private val mailboxSubmittedIssueNotificationCase: MailboxSubmittedIssueNotificationCase
        get() = ServiceLocator.getBean("mailboxSubmittedIssueNotificationCase") as MailboxSubmittedIssueNotificationCase

    private val mailboxSubmittedCommentNotificationCase: MailboxSubmittedCommentNotificationCase
        get() = ServiceLocator.getBean("mailboxSubmittedCommentNotificationCase") as MailboxSubmittedCommentNotificationCase

    private val mailboxBadUserNotificationCase: MailboxBadUserNotificationCase
        get() = ServiceLocator.getBean("mailboxBadUserNotificationCase") as MailboxBadUserNotificationCase

    private val mailboxBadPermissionUserNotificationCase: MailboxBadPermissionUserNotificationCase
        get() = ServiceLocator.getBean("mailboxBadPermissionUserNotificationCase") as MailboxBadPermissionUserNotificationCase

    private val mailboxBadCommandNotificationCase: MailboxBadCommandNotificationCase
        get() = ServiceLocator.getBean("mailboxBadCommandNotificationCase") as MailboxBadCommandNotificationCase

    private val mailboxBadCronNotificationCase: MailboxBadCronNotificationCase
        get() = ServiceLocator.getBean("mailboxBadCronNotificationCase") as MailboxBadCronNotificationCase

    @Throws(MessagingException::class)
    override fun notifyAboutIssue(issue: Entity, author: Entity, password: String?,
                                  ruleMaintainer: Entity, message: FetchedMessage?, wikifiedTextBody: String?) {
        // When the author has mailbox notifications disabled, nothing is built or scheduled: no
        // quoted body and no jobs.
        if (userProfileService.getNotificationsProfile(author.toXd<XdUser>()).isMailboxNotificationsEnabled) {
            // The quoted original text is built only when a fetched message is given, so fillData
            // skips inReplyToMessageText otherwise.
            val quotedBody = if (message == null) null else getQuotedBody(message, wikifiedTextBody)
            val xdIssue = issue.toXd<XdIssue>()
            renderAndNotify(author, mailboxSubmittedIssueNotificationCase, xdIssue) {
                fillData(it, xdIssue, author, password, quotedBody, ruleMaintainer)
                if (message != null) {
                    // The "message" key is set only for a real message, so templates must tolerate
                    // its absence.
                    it.set("message", message.id)
                }
            }
        }
    }

    @Throws(MessagingException::class)
    override fun notifyAboutComment(comment: Entity, author: Entity, password: String?, ruleMaintainer: Entity, message: FetchedMessage?, wikiAdaptedTextBody: String?) {
        if (userProfileService.getNotificationsProfile(author.toXd<XdUser>()).isMailboxNotificationsEnabled) {
            val quotedBody = message?.let { getQuotedBody(it, wikiAdaptedTextBody) }
            val xdComment = comment.toXd<XdIssueComment>()
            // The snapshot and fillData use the comment's parent issue, while the comment entity
            // itself goes under the separate "comment" key.
            renderAndNotify(author, mailboxSubmittedCommentNotificationCase, xdComment.issue) {
                fillData(it, xdComment.issue, author, password, quotedBody, ruleMaintainer)
                it.set("comment", comment)
                if (message != null) {
                    it.set("message", message.id)
                }
            }
        }
    }

    /**
     * Writes the keys shared by the issue and comment confirmations. The recipient is always
     * stored as "to" and the maintainer as "ruleMaintainer".
     */
    private fun fillData(data: NotificationData, issue: XdIssue, to: Entity, password: String?, quotedBody: String?, ruleMaintainer: Entity) {
        data["to"] = to
        data["issue"] = IssueSnapshotAdapter(issue)
        // A non-null password adds two keys: "newUser", holding the same recipient entity, and
        // "password". With null, neither key is set.
        if (password != null) {
            data["newUser"] = to
            data["password"] = password
        }
        if (quotedBody != null) {
            data["inReplyToMessageText"] = quotedBody
        }
        data["ruleMaintainer"] = ruleMaintainer
    }

    @Throws(MessagingException::class)
    override fun notifyCantResolveUser(relatedProject: Entity, message: FetchedMessage, userToNotify: Entity) {
        // No issue is passed, so createJobs receives a null snapshot for this warning.
        renderAndNotify(userToNotify, mailboxBadUserNotificationCase, null) {
            it["to"] = userToNotify
            it["fromEmail"] = message.fromEmail
            it["project"] = relatedProject
            it["message"] = message.id
        }
    }

    @Throws(MessagingException::class)
    override fun notifyResolvedUserHasNoRightsToCreateIssue(relatedProject: Entity, message: FetchedMessage, maintainer: Entity, userWithNoRights: Entity) {
        // The maintainer, not the user lacking rights, is both the principal and the "to"
        // recipient.
        renderAndNotify(maintainer, mailboxBadPermissionUserNotificationCase, null) {
            it["to"] = maintainer
            it["fromEmail"] = message.fromEmail
            it["project"] = relatedProject
            it["message"] = message.id
        }
    }

    @Throws(MessagingException::class)
    override fun notifyCantExecuteCommand(commandList: ICommandList, relatedProject: Entity, message: FetchedMessage, userToNotify: Entity) {
        renderAndNotify(userToNotify, mailboxBadCommandNotificationCase, null) {
            it["to"] = userToNotify
            it["commandList"] = commandList
            it["fromEmail"] = message.fromEmail
            it["message"] = message.id
        }
    }

    @Throws(MessagingException::class)
    override fun notifyCronExpressionIsInvalid(userToNotify: Entity) {
        // The minimum interval is divided by 60 and converted with toInt, so 300 gives 5 and 90
        // gives 1, because the fraction is dropped.
        val interval = (SchedulingOptions.minIntervalBetweenCronJobsForHostedYouTrack / 60).toInt()
        renderAndNotify(userToNotify, mailboxBadCronNotificationCase, null) {
            it["to"] = userToNotify
            it["minFetchingInterval"] = interval
        }
    }

    @Throws(MessagingException::class)
    private fun renderAndNotify(userToNotify: Entity, notificationCase: NotificationCase, issue: XdIssue? = null, updateData: ((NotificationData) -> Unit)? = null) {
        try {
            // jobs are created and scheduled on behalf of the user being notified
            principalManager.setTemporaryServerPrincipal(userToNotify)
            // Jobs are built for a single recipient with an optional issue snapshot. The closure
            // carries the case, recipient, issue and data callback, so the callback runs when the
            // jobs render, not here.
            val jobs = notificationChannelService.createJobs(notificationCase, null, userToNotify.toXd<XdUser>(), null,
                    issue?.let { IssueSnapshotAdapter(it) }, null,
                    NotificationsServiceImplRenderAndNotifyClosure(notificationCase, userToNotify, issue, updateData))

            // Jobs are scheduled one by one after all are created, so an exception from one
            // schedule call leaves the later jobs unscheduled.
            for (job in jobs) {
                job.schedule()
            }
        } finally {
            // Runs even when job creation or scheduling throws, so work that follows on this
            // thread doesn't keep running as the notified user.
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    @Throws(MessagingException::class)
    private fun getQuotedBody(message: FetchedMessage, wikiAdaptedTextBody: String?): String {
        val newLine = '\n'
        val result = StringBuilder()
        result.run {
            append(localizer.localizedMsg("NotificationsService.From_{email}", message.fromEmail))
            append(newLine)
            val sentDate = message.message.sentDate
            // The Sent line is omitted entirely when the message has no sent date, so the result
            // can hold two or three header lines.
            if (sentDate != null) {
                // The date is inserted in its toString form, not through the localizer's own
                // formatting.
                append(localizer.localizedMsg("NotificationsService.Sent_{date}", sentDate.toString()))
                append(newLine)
            }
            append(localizer.localizedMsg("NotificationsService.Subject_{0}", message.subject))
            append(newLine)
            append(wikiAdaptedTextBody ?: "")
        }
        return result.toString()
    }

    companion object : KLogging() {
        const val IN_REPLY_TO_HEADER = "In-Reply-To"
    }
}
