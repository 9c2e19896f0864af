/*
 * Flags a header value as automatic when it contains auto- anywhere, case-sensitive.
 */
package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplyAutoSubmittedClosure : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header.contains("auto-")
}
