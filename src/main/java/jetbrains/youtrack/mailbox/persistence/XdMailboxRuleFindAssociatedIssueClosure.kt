/*
 * Finds the issue a fetched message refers to, for one project. The subject parser looks in the
 * raw subject for an id tied to the project's short name, and any id found is resolved through the
 * issue provider.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.fetch.SubjectParser

internal class XdMailboxRuleFindAssociatedIssueClosure(val message: FetchedMessage) : Function1<XdProject, XdIssue?> {

    /**
     * The result is null when the subject holds no id for this project.
     */
    override operator fun invoke(project: XdProject): XdIssue? {
        return SubjectParser
                .getSubjectIssueId(project.shortName, message.rawSubject)
                ?.let { issueByIdProvider.getIssueById(it) }
    }
}
