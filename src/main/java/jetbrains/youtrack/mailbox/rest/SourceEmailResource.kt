/*
 * Serves the raw email, as message/rfc822, that an issue or comment was created from. Each
 * endpoint first resolves its target with a READ check and reports a missing or unreadable target
 * as 404. It then requires issue-update or app-admin-read permission in that issue's project.
 * Finally it finds the XdSeenMessage record linked to the target and returns its sourceEmail.
 */
package jetbrains.youtrack.mailbox.rest

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.security.issueCommentSecurity
import jetbrains.youtrack.persistent.security.issueSecurity

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.findById

import org.springframework.stereotype.Component

/**
 * Returns the source emails from which issues and comments were created.
 */
@Component
@Path("admin/integrations/mailbox/emails")
@Produces("message/rfc822")
class SourceEmailResource : Resource<Entity> {
    @GET
    @Path("issue/{id}")
    fun getIssueSourceEmail(@PathParam("id") issueId: String) : Response {
        val issue = getIssue(issueId)
        assertCanAccessEmailsIn(issue.project)

        // Only a seen message flagged issueRoot counts, so other messages linked to the same issue
        // are skipped; if several match, firstOrNull takes one.
        val message = XdSeenMessage.all()
            .filter { eq(it.issue, issue).and(it.issueRoot eq true) }
            .firstOrNull()

        // A matching message whose sourceEmail is null gets the same 404 as having no message at
        // all.
        return message?.sourceEmail?.let {
            Response.ok(it).build()
        } ?: throw NotFoundException("No source email found for the issue ${issueId}")
    }

    @GET
    @Path("comment/{id}")
    fun getCommentSourceEmail(@PathParam("id") commentId: String) : Response {
        val comment = getComment(commentId)
        assertCanAccessEmailsIn(comment.issue.project)

        // Comments have no root flag, so any seen message linked to the comment qualifies.
        val message = XdSeenMessage.all()
            .filter { eq(it.comment, comment) }
            .firstOrNull()

        return message?.sourceEmail?.let {
            Response.ok(it).build()
        } ?: throw NotFoundException("No source email found for the comment ${commentId}")
    }

    private fun assertCanAccessEmailsIn(project: XdProject) {
        // Either permission in the project passes the check.
        assertAccess(security.hasPermission(loggedInUser, Permission.UPDATE_ISSUE, project)
            || security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP, project))
    }

    private fun getIssue(id: String) : XdIssue {
        // An issue the user cannot read gets the same 404 as an unknown id.
        return Issue.issueFromIdOrNull(transientEntityStore, id)
            ?.takeIf { issueSecurity.isAccessible(it, Operation.READ) }
            ?: throw NotFoundException("Issue with id ${id} not found")
    }

    private fun getComment(id: String) : XdIssueComment {
        try {
            val comment = XdIssueComment.findById(id)

            if (!issueCommentSecurity.isAccessible(comment, Operation.READ)) {
                throw NotFoundException("Issue comment with id ${id} not found")
            }

            return comment
        } catch (ignore: EntityRemovedInDatabaseException) {
            throw NotFoundException("Issue comment with id ${id} not found")
        }
    }

}
