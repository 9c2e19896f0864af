/*
 * A header predicate that accepts every header string: invoke always returns true.
 */
package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageHeaderMatchesClosure : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = true
}
