/*
 * When invoked on a NotificationData, fills in the recipient, the unexecuted command list, the
 * sender address and the id of a fetched mail. Being a (NotificationData) -> Unit, it can serve as
 * the update callback that the render-and-notify closure runs last.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.commandListNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.notifications.main.messageIdNotificationProperty

internal class MailboxNotificationsServiceNotifyCantExecuteCommandClosure(private val userToNotify: XdUser,
                                                                          private val commandList: ICommandList,
                                                                          private val message: FetchedMessage) : (NotificationData) -> Unit {
    /**
     * Each call overwrites the same four keys, so invoking it twice on one data object leaves the
     * same result; values are read from the message at call time.
     */
    override fun invoke(notificationData: NotificationData) {
        notificationData[recipientNotificationProperty] = userToNotify.entity
        notificationData[commandListNotificationProperty] = commandList
        notificationData[fromEmailNotificationProperty] = message.fromEmail
        notificationData[messageIdNotificationProperty] = message.id
    }
}
