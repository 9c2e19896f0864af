// Stand-in for YouTrack's issue snapshot in notification data: the issue's values as they were when it was taken.
package jetbrains.youtrack.notifications.accessData

import jetbrains.youtrack.core.persistent.issue.XdIssue

open class IssueSnapshotAdapter(issue: XdIssue) {
    val idReadable = issue.idReadable
    val summary = issue.summary
}
