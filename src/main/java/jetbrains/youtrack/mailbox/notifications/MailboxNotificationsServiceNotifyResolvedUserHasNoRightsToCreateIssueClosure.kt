/*
 * When invoked on a NotificationData, sets the maintainer as recipient, plus the sender address,
 * the related project and the id of a fetched mail. It matches the comment variant except that a
 * project entity replaces the issue id.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.notifications.main.messageIdNotificationProperty

internal class MailboxNotificationsServiceNotifyResolvedUserHasNoRightsToCreateIssueClosure(private val maintainer: XdUser,
                                                                                            private val message: FetchedMessage,
                                                                                            private val relatedProject: Entity) : (NotificationData) -> Unit {
    override fun invoke(notificationData: NotificationData) {
        notificationData[recipientNotificationProperty] = maintainer.entity
        notificationData[fromEmailNotificationProperty] = message.fromEmail
        // Stored as an entity, so whatever reads the notification receives the project object, not
        // a name or id.
        notificationData[projectNotificationProperty] = relatedProject
        notificationData[messageIdNotificationProperty] = message.id
    }
}
