/*
 * Error set, retry and deletion cleared, as for the other user failures.
 */
package jetbrains.youtrack.mailbox.persistence

internal object XdSeenMessageStatusUnresolvedUserClosure : (XdSeenMessageStatus) -> Unit {
    override fun invoke(status: XdSeenMessageStatus) {
        status.error = true
        status.retry = false
        status.delete = false
    }
}
