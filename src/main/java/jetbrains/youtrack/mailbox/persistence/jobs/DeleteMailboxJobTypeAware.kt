/*
 * Spring component that finds the delete-mailbox user jobs linked to a given entity, and returns
 * an empty job query for anything that is not a mailbox.
 */
package jetbrains.youtrack.mailbox.persistence.jobs

import jetbrains.charisma.executor.UserJobTypeAware
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class DeleteMailboxJobTypeAware : UserJobTypeAware {
    override fun getJobsForEntity(entity: XdEntity): XdQuery<XdUserJob> {
        // Besides the early return, this check smart-casts entity to XdMailbox for the filter
        // below.
        if (entity !is XdMailbox) {
            return XdUserJob.emptyQuery()
        }
        return XdDeleteMailboxUserJob.query(XdDeleteMailboxUserJob::mailbox eq entity)
    }
}
