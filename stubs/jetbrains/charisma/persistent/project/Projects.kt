// Stand-in for YouTrack's project templates: a template gives a builder that makes the project.
package jetbrains.charisma.persistent.project

import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security

/** Makes a project from the values set on it. */
open class ProjectBuilder {
    var name: String? = null
    var shortName: String? = null
    var description: String? = null
    var leader: XdUser? = null
    var type: XdProjectType? = null

    open fun createCopy(): ProjectBuilder = ProjectBuilder().also { it.copyFrom(this) }

    fun copyFrom(other: ProjectBuilder) {
        name = other.name
        shortName = other.shortName
        description = other.description
        leader = other.leader
        type = other.type
    }

    open fun buildProject(): XdProject = XdProject.new {
        name = this@ProjectBuilder.name ?: error("A project needs a name")
        shortName = this@ProjectBuilder.shortName ?: error("A project needs a short name")
        description = this@ProjectBuilder.description
        leader = this@ProjectBuilder.leader ?: loggedInUser
        this@ProjectBuilder.type?.let { type = it }
    }
}

/** A kind of project that users can create (a bean); the start picks it by [matches]. */
interface ProjectTemplate {
    fun matches(name: String): Boolean

    val projectBuilder: ProjectBuilder
    val name: String
    val templateId: String
    val description: String
    val ordinal: Int
    val visible: Boolean

    fun assertCanCreate() = assertAccess(security.hasPermission(loggedInUser, Permission.CREATE_PROJECT))
}
