/*
 * True only when the header value is exactly YouTrack, with matching case.
 */
package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplyMailerClosure : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = "YouTrack" == header
}
