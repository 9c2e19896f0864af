// Stand-in for YouTrack's project state statistics: a project is counted as using an integration when [condition] holds.
package jetbrains.charisma.statistics

import jetbrains.youtrack.core.persistent.issue.XdProject

abstract class SimpleProjectStateProvider {
    abstract val integrationName: String

    abstract val integrationValue: String

    abstract fun condition(project: XdProject): Boolean
}
