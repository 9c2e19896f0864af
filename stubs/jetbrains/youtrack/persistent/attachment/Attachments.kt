// Stand-in for YouTrack's attachment helpers: attaches a file to an issue.
package jetbrains.youtrack.persistent.attachment

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment

fun addAttachment(issue: XdIssue, attachment: XdIssueAttachment) {
    attachment.issue = issue
}
