/*
 * Success with deletion: error and retry are cleared and delete is set.
 */
package jetbrains.youtrack.mailbox.persistence

internal object XdSeenMessageStatusIssueCreatedClosure : (XdSeenMessageStatus) -> Unit {
    override fun invoke(status: XdSeenMessageStatus) {
        status.error = false
        status.retry = false
        status.delete = true
    }
}
