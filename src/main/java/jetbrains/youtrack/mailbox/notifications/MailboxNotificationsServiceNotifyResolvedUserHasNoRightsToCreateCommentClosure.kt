/*
 * When invoked on a NotificationData, sets the maintainer as recipient, plus the sender address,
 * the related issue and the id of a fetched mail. As a (NotificationData) -> Unit it can be passed
 * as an update callback.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.notifications.main.messageIdNotificationProperty

internal class MailboxNotificationsServiceNotifyResolvedUserHasNoRightsToCreateCommentClosure(private val maintainer: XdUser,
                                                                                              private val message: FetchedMessage,
                                                                                              private val relatedIssue: XdIssue) : (NotificationData) -> Unit {
    override fun invoke(notificationData: NotificationData) {
        notificationData[recipientNotificationProperty] = maintainer.entity
        notificationData[fromEmailNotificationProperty] = message.fromEmail
        // The issue is stored by its readable id string rather than as an entity, unlike the
        // project in the issue-creation variant.
        notificationData[issueIdNotificationProperty] = relatedIssue.idReadable
        notificationData[messageIdNotificationProperty] = message.id
    }
}
