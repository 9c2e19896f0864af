/*
 * All flags cleared: no error, no retry and no deletion.
 */
package jetbrains.youtrack.mailbox.persistence

internal object XdSeenMessageStatusYoutrackNotificationClosure : (XdSeenMessageStatus) -> Unit {
    override fun invoke(status: XdSeenMessageStatus) {
        status.error = false
        status.retry = false
        status.delete = false
    }
}
