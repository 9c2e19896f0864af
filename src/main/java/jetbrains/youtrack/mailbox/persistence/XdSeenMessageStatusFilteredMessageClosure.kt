/*
 * Sets retry, and leaves error and deletion off.
 */
package jetbrains.youtrack.mailbox.persistence

internal object XdSeenMessageStatusFilteredMessageClosure : (XdSeenMessageStatus) -> Unit {
    override fun invoke(status: XdSeenMessageStatus) {
        status.error = false
        status.retry = true
        status.delete = false
    }
}
