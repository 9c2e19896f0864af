/*
 * No error and no deletion; only the retry flag is set.
 */
package jetbrains.youtrack.mailbox.persistence

internal object XdSeenMessageStatusFilteredForwardingTestClosure : (XdSeenMessageStatus) -> Unit {
    override fun invoke(status: XdSeenMessageStatus) {
        status.error = false
        status.retry = true
        status.delete = false
    }
}
