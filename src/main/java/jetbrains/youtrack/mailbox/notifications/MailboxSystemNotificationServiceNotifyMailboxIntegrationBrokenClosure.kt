/*
 * Callable object that fills notification data for one user about an exception on a mailbox: the
 * recipient, the exception's message and the mailbox entity.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.notifications.main.integrationConfigurationNotificationProperty

internal class MailboxSystemNotificationServiceNotifyMailboxIntegrationBrokenClosure internal constructor(private val userToNotify: XdUser,
                                                                                                     private val e: Exception, private val mailbox: XdMailbox) : (NotificationData) -> Unit {
    override fun invoke(data: NotificationData) {
        data[recipientNotificationProperty] = userToNotify.entity
        // A null exception message becomes an empty string, so this property is set on every call.
        data[errorMessageNotificationProperty] = e.message.orEmpty()
        data[integrationConfigurationNotificationProperty] = mailbox.entity
    }
}
