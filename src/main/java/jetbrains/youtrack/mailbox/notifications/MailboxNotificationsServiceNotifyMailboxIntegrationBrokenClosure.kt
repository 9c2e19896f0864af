/*
 * Sets the recipient and the exception's message on notification data; a null message is replaced
 * by an empty string, so the error key is always written.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser

internal class MailboxNotificationsServiceNotifyMailboxIntegrationBrokenClosure(private val userToNotify: XdUser, private val e: Exception) : (NotificationData) -> Unit {

    override fun invoke(notificationData: NotificationData) {
        notificationData[recipientNotificationProperty] = userToNotify.entity
        notificationData[errorMessageNotificationProperty] = e.message ?: ""
    }

}
