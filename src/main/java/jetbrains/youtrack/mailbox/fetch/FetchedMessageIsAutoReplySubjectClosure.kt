/*
 * Flags a subject as automatic by three case-sensitive prefixes, or by containing autoreply or
 * Account signup anywhere.
 */
package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplySubjectClosure : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header.startsWith("Delivery Status Notification") || header.startsWith("Undeliverable") || header.startsWith("Returned Mail:") || header.contains("autoreply") || header.contains("Account signup")
}
