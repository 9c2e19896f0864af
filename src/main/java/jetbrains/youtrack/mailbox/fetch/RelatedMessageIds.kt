/*
 * Collects the message ids named in a fetched message's In-Reply-To header and in its References
 * header. Each id is the text between a "<" and the following ">".
 */
package jetbrains.youtrack.mailbox.fetch

class RelatedMessageIds(private val message: FetchedMessage) {
    /**
     * This initializer runs before the init block below, which reads closelyRelated.
     */
    val closelyRelated: List<String> = parseHeaderValues("In-Reply-To")
    val looselyRelated: List<String>

    init {
        looselyRelated = closelyRelated + parseHeaderValues("References")
    }

    private fun parseHeaderValues(header: String): List<String> {
        val headerValue = message.message.getHeader(header)?.firstOrNull() ?: return emptyList()
        val addresses = arrayListOf<String>()
        var currentAddress: StringBuilder? = null
        // For "<a@x> junk <b@y>" the result is a@x, b@y. A new "<" restarts the current id, and an
        // id left without a closing ">" is dropped.
        for (c in headerValue) {
            if (c == '<') {
                currentAddress = StringBuilder()
            } else if (c == '>') {
                currentAddress?.let { addresses.add(it.toString()) }
                currentAddress = null
            } else {
                currentAddress?.append(c)
            }
        }
        return addresses
    }
}
