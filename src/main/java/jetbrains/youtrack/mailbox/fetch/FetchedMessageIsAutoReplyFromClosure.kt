/*
 * True when the value contains mailer-daemon@ or starts with System Administrator, both
 * case-sensitive.
 */
package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplyFromClosure : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header.contains("mailer-daemon@") || header.startsWith("System Administrator")
}
