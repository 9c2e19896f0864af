/*
 * Retry is set and error and deletion cleared, as for the filtered outcomes.
 */
package jetbrains.youtrack.mailbox.persistence

internal object XdSeenMessageStatusSpamClosure : (XdSeenMessageStatus) -> Unit {
    override fun invoke(status: XdSeenMessageStatus) {
        status.error = false
        status.retry = true
        status.delete = false
    }
}
