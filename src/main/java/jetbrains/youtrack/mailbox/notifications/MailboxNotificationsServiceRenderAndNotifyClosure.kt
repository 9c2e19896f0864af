/*
 * Builds the shared part of a notification's data before the case-specific values are added. When
 * an issue is given, it stores a snapshot of that issue taken as the recipient, then sets the
 * header from the case, then runs the optional update callback. Because the callback runs last,
 * its entries win over the issue and header set here.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter

internal class MailboxNotificationsServiceRenderAndNotifyClosure(private val ctxIssue: XdIssue?,
                                                                 private val xdRecipient: XdUser,
                                                                 private val case: NotificationCase,
                                                                 private val updateData: ((NotificationData) -> Unit)?) : (NotificationData) -> Unit {
    override fun invoke(notificationData: NotificationData) {
        // With no context issue, the snapshot step is skipped and only the header and callback are
        // applied.
        ctxIssue?.apply {
            //rebind entity to recipient and apply recipient field policy
            val recipientEntity = xdRecipient.entity
            val manager = principalManager
            val snapshot = try {
                // The snapshot is taken while the recipient is the temporary server principal, so
                // field visibility follows that user's rights.
                manager.setTemporaryServerPrincipal(recipientEntity)
                IssueEntitySnapshotAdapter(ctxIssue)
            } finally {
                // Runs even if building the snapshot throws, so the temporary principal never
                // stays set after this call.
                manager.unsetTemporaryServerPrincipal()
            }
            notificationData[issueNotificationProperty] = snapshot
        }
        notificationData[headerNotificationProperty] = case.header.value
        updateData?.invoke(notificationData)
    }
}
