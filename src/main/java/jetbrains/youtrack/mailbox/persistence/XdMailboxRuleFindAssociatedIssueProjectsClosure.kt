/*
 * Filter closure that builds a search node for a project.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdSearchingNode

internal object XdMailboxRuleFindAssociatedIssueProjectsClosure : Function2<FilteringContext, XdProject, XdSearchingNode> {

    override operator fun invoke(context: FilteringContext, project: XdProject): XdSearchingNode {
        // The node matches a project when its archived flag is not equal to true.
        return with(context) { project.archived ne true }
    }
}
