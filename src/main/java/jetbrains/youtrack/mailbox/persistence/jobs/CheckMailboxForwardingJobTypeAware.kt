/*
 * Spring component that, for a given entity, builds a query of mailbox-forwarding check jobs whose
 * mailrule equals that entity.
 */
package jetbrains.youtrack.mailbox.persistence.jobs

import jetbrains.charisma.executor.UserJobTypeAware
import jetbrains.youtrack.api.executor.XdUserJob
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class CheckMailboxForwardingJobTypeAware : UserJobTypeAware {
    override fun getJobsForEntity(entity: XdEntity): XdQuery<XdUserJob> {
        // The entity goes straight into the filter without any type check first.
        return XdCheckMailboxForwardingJob.query(XdCheckMailboxForwardingJob::mailrule eq entity)
    }
}
