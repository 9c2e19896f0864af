/*
 * Serves REST endpoints for a mailbox's fetch status under admin/integrations/mailbox/{id}/status.
 * GET returns the current MailboxStatus, and POST can start or cancel a fetch. Both answer 404
 * when the mailbox is missing or the caller cannot access it. A POST that starts a fetch suspends
 * its response until a fetch listener fires. Every other POST resumes the response at once with
 * the current status.
 */
package jetbrains.youtrack.mailbox.rest

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.container.Suspended
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.charisma.main.YouTrackTransactionalFilter
import jetbrains.charisma.main.isNotEmpty
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.mailbox.fetch.mailboxLifecycle
import jetbrains.youtrack.mailbox.fetch.removeListener
import jetbrains.youtrack.mailbox.fetch.setListener
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.service.mailboxFetchService
import jetbrains.youtrack.persistent.tryFindById

import org.glassfish.jersey.server.ContainerRequest
import org.springframework.stereotype.Component

@Component
@Path("admin/integrations/mailbox")
class MailboxStatusResource : Resource<Entity> {

    /**
     * The request is acted on only when the mailbox has active rules and the body provides
     * isRunning. Not running with requested true starts a fetch and answers later. Running with
     * requested false cancels and answers now. Any other case answers with the status unchanged.
     */
    @POST
    @Path("{id}/status")
    fun startFetch(@PathParam("id") id: String,
                   status: MailboxStatus,
                   @Suspended response: AsyncResponse,
                   @Context request: ContainerRequest) {
        val mailbox = XdMailbox.tryFindById(id)
        // An inaccessible mailbox is treated the same as a missing one.
        if (mailbox == null || XodusDatabase.wrap(Mailbox::class.java, mailbox.entity).canAccess().not()) {
            throw NotFoundException()
        }


        if (mailbox.activeRules.isNotEmpty()) {
            if (status.provides(MailboxStatus::isRunning)) {
                val currentRunning = mailboxLifecycle.isRunning(mailbox)
                val requestRunning = status.isRunning
                if (currentRunning.not() && requestRunning) {

                    // the http session is aborted manually before the fetch is started
                    YouTrackTransactionalFilter.abortSession(request)

                    // The user is captured now because the listener runs later, outside this
                    // request. The listener sets that user as a temporary principal while building
                    // the response and always unsets it in finally.
                    val user = loggedInUser
                    setListener(mailbox) { _ ->
                        removeListener(mailbox)
                        try {
                            principalManager.setTemporaryServerPrincipal(user)
                            complete(response, mailbox)
                        } finally {
                            principalManager.unsetTemporaryServerPrincipal()
                        }
                    }
                    // the listener completes the response when the fetch finishes
                    mailboxFetchService.processAsync(mailbox)
                    // Returning here keeps the response from being resumed now and again by the
                    // listener.
                    return
                } else if (mailboxLifecycle.isRunning(mailbox) && requestRunning.not()) {
                    // After the cancel request the code falls through and answers immediately with
                    // the status as it stands then.
                    mailboxLifecycle.cancel(mailbox)
                }
            }
        }

        complete(response, mailbox)
    }

    @GET
    @Path("{id}/status")
    fun getStatus(@PathParam("id") id: String): MailboxStatus {
        val mailbox = XdMailbox.tryFindById(id)
        if (mailbox != null && XodusDatabase.wrap(Mailbox::class.java, mailbox.entity).canAccess()) {
            // The same entity is wrapped as MailboxStatus, so the response carries the fetch-state
            // view.
            return XodusDatabase.wrap(MailboxStatus::class.java, mailbox.entity)
        }
        throw NotFoundException()
    }

    /**
     * Resumes the suspended response with a 200 JSON body built from a fresh MailboxStatus. It is
     * called directly by startFetch or from the fetch listener.
     */
    fun complete(response: AsyncResponse, mailbox: XdMailbox) = response.resume(
            Response.ok(XodusDatabase.wrap(MailboxStatus::class.java, mailbox.entity))
                    .type("application/json").build()
    )
}
