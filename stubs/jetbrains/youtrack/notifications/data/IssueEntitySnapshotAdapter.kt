// Stand-in for YouTrack's snapshot of an issue entity in notification data.
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter

class IssueEntitySnapshotAdapter(issue: XdIssue) : IssueSnapshotAdapter(issue)
