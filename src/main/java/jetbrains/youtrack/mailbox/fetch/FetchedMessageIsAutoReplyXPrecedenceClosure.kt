/*
 * Performs the same exact, case-sensitive auto_reply comparison as the Precedence closure.
 */
package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplyXPrecedenceClosure : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header == "auto_reply"
}
