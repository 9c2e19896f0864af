/*
 * Callable object that builds the shared base of a rendered notification. It adds an optional
 * snapshot of the context issue, then the case header, then whatever the caller's updateData block
 * adds.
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

internal class MailboxSystemNotificationServiceRenderAndNotifyClosure internal constructor(private val ctxIssue: XdIssue?, private val case: NotificationCase,
                                                                                     private val updateData: (NotificationData.() -> Unit)?, private val xdRecipient: XdUser) : (NotificationData) -> Unit {
    override fun invoke(data: NotificationData) {
        // When there is no context issue, no issue property is set at all.
        ctxIssue?.let {
            // the issue snapshot is taken on behalf of the recipient
            val issue = try {
                // The finally block unsets the temporary principal even if building the snapshot
                // throws, so the recipient's identity never outlives this block.
                principalManager.setTemporaryServerPrincipal(xdRecipient)
                IssueEntitySnapshotAdapter(it)
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
            data[issueNotificationProperty] = issue
        }
        // The stored header is the resolved value of the case's header, not the header object
        // itself.
        data[headerNotificationProperty] = case.header.value
        // Caller additions run last, so they may overwrite the issue or header set above; a null
        // block leaves only those.
        updateData?.invoke(data)
    }
}
