/*
 * Models a connection check outcome: a shared success object or a failure carrying its exception.
 */
package jetbrains.youtrack.mailbox

sealed class MailboxConnectionCheckResult(val success: Boolean) {
    class Fail(val exception: Exception) : MailboxConnectionCheckResult(false)
    object Success: MailboxConnectionCheckResult(true)
}
