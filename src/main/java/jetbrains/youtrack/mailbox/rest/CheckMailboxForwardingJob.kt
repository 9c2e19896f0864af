/*
 * Wraps a user job that checks mailbox forwarding for one mail rule, for use over REST. On update
 * it copies the rule link from the request and requires it. It then resets the stored connection
 * status to awaiting a check, and refuses to create a job while another active job exists for the
 * same rule. Access comes from the base job or the rule's project, while running it needs project
 * update rights.
 */
package jetbrains.youtrack.mailbox.rest

import javax.ws.rs.BadRequestException

import jetbrains.charisma.executor.UserJob
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.api.executor.XdUserJobState
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.exception.require
import jetbrains.youtrack.mailbox.persistence.jobs.XdCheckMailboxForwardingJob
import jetbrains.youtrack.mailbox.persistence.jobs.XdMailboxForwardingConnectionStatus

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

open class CheckMailboxForwardingJob : UserJob() {
    override val xdEntity: XdCheckMailboxForwardingJob by entityDelegate()

    open var mailrule: MailRule? by directed(MailRule::class.java)

    /**
     * Read-only here; the only write in this class goes to the stored entity.
     */
    open val connectionStatus: MailboxForwardingConnectionStatus? by directed_enum(MailboxForwardingConnectionStatus::class.java)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        applyLink(that, CheckMailboxForwardingJob::mailrule)
        require(CheckMailboxForwardingJob::mailrule)

        // This runs on every update, for new and existing jobs alike, before the duplicate check.
        xdEntity.connectionStatus = XdMailboxForwardingConnectionStatus.AWAITING_CONNECTION_CHECK

        val rule = mailrule!!.xdEntity
        // Finds jobs of this type linked to the same rule whose state is in the active set, then
        // removes this job so that it never counts against itself.
        val currentRunningJobs =
            XdCheckMailboxForwardingJob.all()
                .filter { t -> t.mailrule.eq(rule) and t.state.isIn(XdUserJobState.activeStates) }
                .asSequence()
                .minus(xdEntity)
        // Only new jobs are rejected, so an existing job can still be updated while another active
        // job exists for the rule.
        if (xdEntity.isNew && currentRunningJobs.firstOrNull() != null)
            throw BadRequestException("Job is already running")
    }

    override fun isAccessible(): Boolean {
        // A null rule or project yields false rather than an exception.
        return super.isAccessible() || mailrule?.xdEntity?.project?.isAccessible() ?: false
    }

    /**
     * The !! throws if the stored rule or its project is null.
     */
    override fun isOperationPermitted() = security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT, xdEntity.mailrule?.project!!)
}
