/*
 * Error and retry both set, deletion cleared, as for a failed command.
 */
package jetbrains.youtrack.mailbox.persistence

internal object XdSeenMessageStatusWorkflowFailedClosure : (XdSeenMessageStatus) -> Unit {
    override fun invoke(status: XdSeenMessageStatus) {
        status.error = true
        status.retry = true
        status.delete = false
    }
}
