/*
 * Serves the admin REST collection of mailboxes at admin/integrations/mailbox/mailboxes on top of
 * the PluggableResource base, backed by XdMailbox entities. Reading needs ADMIN_READ_APP and
 * updating needs ADMIN_UPDATE_APP. Deleting a mailbox creates an XdDeleteMailboxUserJob for it and
 * calls onCreate, rather than removing the entity directly. testConnection builds a mailbox from
 * the posted data, checks it asynchronously, and then aborts the request session so that mailbox
 * is not saved.
 */
package jetbrains.youtrack.mailbox.rest

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.container.Suspended
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.charisma.main.YouTrackTransactionalFilter
import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.plugin.PluggableResource
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.assertReadOnly
import jetbrains.youtrack.mailbox.MailboxConnection
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.persistence.jobs.XdDeleteMailboxUserJob

import kotlinx.dnq.toXd

import org.glassfish.jersey.server.ContainerRequest
import org.springframework.stereotype.Component

@Component
@Path("admin/integrations/mailbox/mailboxes")
open class MailboxesResource : PluggableResource<Mailbox>(gapStoreProvider, XdMailbox) {

    override fun assertAccess() {
        assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
    }

    override fun assertUpdateAccess() {
        assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))
    }

    /**
     * The entity is cast to XdMailbox; this relies on the base class only passing entities of this
     * collection.
     */
    override fun doDelete(entity: DatabaseEntity) {
        assertReadOnly()
        XdDeleteMailboxUserJob.new {
            mailbox = entity.xdEntity as XdMailbox
        }.onCreate()
    }


    @Path("testConnection")
    @POST
    fun testConnection(
        @Suspended response: AsyncResponse,
        testData: Mailbox,
        @Context request: ContainerRequest
    ) {
        // Either permission is enough, so a user holding UPDATE_PROJECT can test settings without
        // any admin update right.
        assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP) ||
                         security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT))
        // doCreate builds a mailbox from testData in the current session. On success the suspended
        // response resumes with an empty 200; on failure it resumes with the error value.
        MailboxConnection(doCreate(testData).entity.toXd() as XdMailbox).checkAsync(
            { response.resume(Response.ok().build()) },
            { response.resume(it) }
        )
        // the mailbox created for the check must not be persisted
        YouTrackTransactionalFilter.abortSession(request)
    }
}
