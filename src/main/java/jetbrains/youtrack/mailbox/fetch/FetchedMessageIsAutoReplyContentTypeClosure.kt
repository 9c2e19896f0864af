/*
 * Matches only the exact delivery-status report content type, ignoring case; any extra parameter
 * makes it fail.
 */
package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplyContentTypeClosure : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header.equals("multipart/report; report-type=delivery-status", ignoreCase = true)
}
