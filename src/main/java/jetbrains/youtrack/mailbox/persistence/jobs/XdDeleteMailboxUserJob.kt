/*
 * Describes a user job entity, kept in the transient store, that deletes its linked mailbox when
 * run; new applies the base job setup before the caller's init block.
 */
package jetbrains.youtrack.mailbox.persistence.jobs

import jetbrains.charisma.executor.SilentTransactionalUserActionJob
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.executor.PersistentUserActionJob
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1

open class XdDeleteMailboxUserJob(entity: Entity) : XdUserJob(entity) {
    companion object : XdNaturalEntityType<XdDeleteMailboxUserJob>("DeleteMailboxUserJob", TransientStoreContainer) {
        override fun new(init: XdDeleteMailboxUserJob.() -> Unit): XdDeleteMailboxUserJob {
            return super.new {
                // Base setup runs first, so values set in the caller's init are applied after it.
                XdUserJob.doInit(this)
                init()
            }
        }
    }

    /**
     * If the mailbox is deleted elsewhere first, the link is cleared and the job then deletes
     * nothing.
     */
    var mailbox by xdLink0_1(XdMailbox, onTargetDelete = OnDeletePolicy.CLEAR)

    override val job: PersistentUserActionJob<*>? get() = SilentTransactionalUserActionJob<XdDeleteMailboxUserJob>(this) {
        mailbox?.delete()
    }

    /**
     * With no mailbox linked, concatenation gives "Delete mailbox null".
     */
    override fun generateName(): String = "Delete mailbox " + mailbox?.host
}
