/*
 * Filter that matches seen messages whose id equals the given message id; it builds a query node
 * for the store rather than testing in memory.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlin.jvm.internal.Lambda

import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdSearchingNode

internal class XdMailboxFindSeenMessageClosure(private val messageId: String) : Lambda<XdSearchingNode>(2), Function2<FilteringContext, XdSeenMessage, XdSearchingNode> {
    override fun invoke(filter: FilteringContext, it: XdSeenMessage): XdSearchingNode {
        return with(filter) { it.id eq messageId }
    }
}
