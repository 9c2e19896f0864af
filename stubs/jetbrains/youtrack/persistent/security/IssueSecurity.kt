// Stand-in for YouTrack's issue and comment security: reading needs READ_ISSUE/READ_COMMENT in the issue's project.
package jetbrains.youtrack.persistent.security

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.isRead
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdIssueComment

object issueSecurity {
    fun isAccessible(issue: XdIssue, operation: Operation, user: XdUser = loggedInUser) =
        security.hasPermission(user, if (operation.isRead()) Permission.READ_ISSUE else Permission.UPDATE_ISSUE, issue.project)
}

object issueCommentSecurity {
    fun isAccessible(comment: XdIssueComment, operation: Operation, user: XdUser = loggedInUser) =
        issueSecurity.isAccessible(comment.issue, Operation.READ, user) &&
            security.hasPermission(user, if (operation.isRead()) Permission.READ_COMMENT else Permission.CREATE_COMMENT, comment.issue.project)
}
