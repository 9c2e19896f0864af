/*
 * True only when the header value is exactly the lowercase string true.
 */
package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplyMachineGeneratedClosure : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header == "true"
}
