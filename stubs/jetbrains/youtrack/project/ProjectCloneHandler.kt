// Stand-in for YouTrack's project-clone extension point: the start's project clone runs every such bean.
package jetbrains.youtrack.project

import jetbrains.youtrack.core.persistent.issue.XdProject

interface ProjectCloneHandler {
    val prerequisites: Prerequisites

    fun clone(source: XdProject, target: XdProject)

    enum class Prerequisites { NONE }
}
