/*
 * User job that deletes a mailbox. An update copies only the mailbox link from the request.
 * Running the job requires application-level update rights rather than project rights.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.executor.UserJob
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.mailbox.persistence.jobs.XdDeleteMailboxUserJob

open class DeleteMailboxUserJob : UserJob() {
    override val xdEntity: XdDeleteMailboxUserJob by entityDelegate()

    var mailbox: Mailbox? by directed(Mailbox::class.java)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Nothing here requires the link, so the mailbox may still be null after an update.
        applyLink(that, DeleteMailboxUserJob::mailbox)
    }

    override fun isOperationPermitted() = security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
}
