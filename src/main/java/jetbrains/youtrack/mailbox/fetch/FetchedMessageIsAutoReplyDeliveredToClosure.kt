/*
 * True only for a header value exactly equal to Autoresponder, case-sensitive.
 */
package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplyDeliveredToClosure : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header == "Autoresponder"
}
