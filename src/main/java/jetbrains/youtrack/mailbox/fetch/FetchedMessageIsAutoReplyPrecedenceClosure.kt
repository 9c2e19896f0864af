/*
 * True only for the exact lowercase value auto_reply; any other value gives false.
 */
package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplyPrecedenceClosure : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header == "auto_reply"
}
