/*
 * Query predicate for seen-message lookups: within a filtering context it builds a search node
 * that matches XdSeenMessage records whose id equals the stored related id.
 */
package jetbrains.youtrack.mailbox.fetch

import jetbrains.youtrack.mailbox.persistence.XdSeenMessage

import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdSearchingNode

internal class FetchedMessageGetFromEmailsRelatedMessageClosure(private val relatedId: String) : (FilteringContext, XdSeenMessage) -> XdSearchingNode {
    override fun invoke(filteringContext: FilteringContext, message: XdSeenMessage): XdSearchingNode {
        return with(filteringContext) { message.id eq relatedId }
    }
}
