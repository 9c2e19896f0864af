// Stand-in for YouTrack's issue lookup by readable id (`PRJ-12`).
package jetbrains.youtrack.api.service

import jetbrains.youtrack.core.persistent.issue.XdIssue

object issueByIdProvider {
    private val pattern = Regex("[A-Za-z][A-Za-z0-9_]*-\\d+")

    fun matchesIdPattern(id: String) = pattern.matches(id)

    fun getIssueById(id: String?): XdIssue? = id?.takeIf { matchesIdPattern(it) }?.let { XdIssue.findByReadableId(it) }
}
