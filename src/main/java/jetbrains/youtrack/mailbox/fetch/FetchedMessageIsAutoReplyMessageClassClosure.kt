/*
 * True only for the exact value 9; Autoresponder, spacing and case included.
 */
package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplyMessageClassClosure : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header == "9; Autoresponder"
}
