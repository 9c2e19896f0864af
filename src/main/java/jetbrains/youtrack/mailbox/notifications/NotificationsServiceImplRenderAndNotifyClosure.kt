/*
 * A callable that passes each NotificationData it receives to the optional updateData callback, so
 * the callback can run as one step of the notification flow.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.persistent.XdIssue

internal class NotificationsServiceImplRenderAndNotifyClosure(private val notificationCase: NotificationCase,
                                                              private val userToNotify: Entity,
                                                              private val issue: XdIssue,
                                                              private val updateData: ((NotificationData) -> Unit)?) : (NotificationData) -> Unit {
    override fun invoke(notificationData: NotificationData) {
        // The ?. call makes a null updateData a no-op, so this closure can be built and invoked
        // without any callback at all.
        updateData?.invoke(notificationData)
    }
}
