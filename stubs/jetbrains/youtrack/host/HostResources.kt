// Stand-in for the YouTrack server's own REST resources that a user needs to reach the plug-in's: projects (create,
// from a template, clone; the plug-in's sub-resources), users (create, update, merge), issues (read), and user jobs.
package jetbrains.youtrack.host

import jetbrains.charisma.executor.UserJob
import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.project.ProjectBuilder
import jetbrains.charisma.persistent.project.ProjectTemplate
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.plugin.PluggableResource
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.project.ProjectCloneHandler
import jetbrains.youtrack.spring.controller.BaseApplication
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KMutableProperty1

/**
 * `POST admin/projects?template=<name>` builds the project with the ProjectTemplate bean that matches the name; the
 * project may name its `leader` (`{"id": <user>}`) and its `type` (`{"name": "HELPDESK"}`).
 */
@Path("admin/projects")
class ProjectsResource : PluggableResource<Project>(gapStoreProvider, XdProject) {
    override fun assertUpdateAccess() = assertAccess(security.hasPermission(loggedInUser, Permission.CREATE_PROJECT))

    override fun doCreate(entity: Entity): DatabaseEntity {
        val template = BaseApplication.getRequest()?.getParameterMap()?.get("template")?.firstOrNull()
        val builder = template?.let { name ->
            ServiceLocator.context.getBeansOfType(ProjectTemplate::class.java).values.firstOrNull { it.matches(name) }
                ?.also { it.assertCanCreate() }?.projectBuilder ?: throw BadRequestException("Unknown template $name")
        } ?: ProjectBuilder()
        return build(builder, entity as Project)
    }

    private fun build(builder: ProjectBuilder, project: Project): DatabaseEntity {
        builder.name = project.name
        builder.shortName = project.shortName
        project.leader?.let { builder.leader = it.find().xdEntity as XdUser }
        project.type?.let { builder.type = it.find().xdEntity as XdProjectType }
        return XodusDatabase.wrap(Project::class.java, builder.buildProject().entity)
    }

    /** Makes a project of the given name and short name like the source one, for the ProjectCloneHandler beans to fill. */
    @POST
    @Path("{id}/clone")
    fun clone(@PathParam("id") id: String, entity: Entity?): DatabaseEntity {
        assertUpdateAccess()
        val source = item(id).xdEntity as XdProject
        val target = build(ProjectBuilder().apply { type = source.type }, entity as? Project ?: throw BadRequestException("No project given"))
        ServiceLocator.context.getBeansOfType(ProjectCloneHandler::class.java).values.forEach { it.clone(source, target.xdEntity as XdProject) }
        return target
    }
}

/** `POST admin/users/{id}/merge` with `{"id": <user>}` merges the user into that one and deletes it. */
@Path("admin/users")
class UsersResource : XodusRootEntitySequenceResource(gapStoreProvider, XdUser) {
    override fun assertUpdateAccess() = assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))

    @POST
    @Path("{id}/merge")
    fun merge(@PathParam("id") id: String, entity: Entity?): DatabaseEntity {
        assertUpdateAccess()
        val from = item(id).xdEntity as XdUser
        val into = (entity as? User ?: throw BadRequestException("No user given")).find().xdEntity as XdUser
        ServiceLocator.context.getBeansOfType(UserMergeHandler::class.java).values.sortedBy { it.priority }.forEach { it.userMerged(from, into) }
        reassign(XdIssue, XdIssue::reporter, from, into)
        reassign(XdIssueComment, XdIssueComment::author, from, into)
        reassign(XdIssueTag, XdIssueTag::owner, from, into)
        from.delete()
        return XodusDatabase.wrap(User::class.java, into.entity)
    }

    private fun <T : XdEntity> reassign(type: XdEntityType<T>, link: KMutableProperty1<T, XdUser>, from: XdUser, into: XdUser) =
        type.query(link eq from).toList().forEach { link.set(it, into) }
}

/** `GET issues/{id}` (database id or readable id) shows an issue with its comments, attachments and tags. */
@Path("issues")
@Produces(MediaType.APPLICATION_JSON)
class IssuesResource {
    @GET
    @Path("{id}")
    fun get(@PathParam("id") id: String): Issue {
        val issue = Issue.issueFromIdOrNull(null, id)?.takeIf { security.hasPermission(loggedInUser, Permission.READ_ISSUE, it) }
            ?: throw NotFoundException()
        return XodusDatabase.wrap(Issue::class.java, issue.entity)
    }
}

/** `POST admin/userJobs` with `{"$type": <user job view>, ...}` starts a user job; GET shows the user's jobs. */
@Path("admin/userJobs")
class UserJobsResource : XodusRootEntitySequenceResource(gapStoreProvider, XdUserJob) {
    override fun doCreate(entity: Entity): DatabaseEntity = super.doCreate(entity).also {
        if (!(it as UserJob).isOperationPermitted()) throw ForbiddenException()
        it.xdEntity.onCreate()
    }
}
