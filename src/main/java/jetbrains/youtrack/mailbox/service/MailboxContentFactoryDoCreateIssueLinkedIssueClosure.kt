/*
 * Function object that builds a query condition matching a linked issue whose summary equals the
 * summary of the issue it was created with.
 */
package jetbrains.youtrack.mailbox.service

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdSearchingNode

internal class MailboxContentFactoryDoCreateIssueLinkedIssueClosure(private val issue: XdIssue) : (FilteringContext, XdIssue) -> XdSearchingNode {

    override fun invoke(ctx: FilteringContext, linkedIssue: XdIssue): XdSearchingNode {
        return with (ctx) {
            linkedIssue.summary eq issue.summary
        }
    }

}
