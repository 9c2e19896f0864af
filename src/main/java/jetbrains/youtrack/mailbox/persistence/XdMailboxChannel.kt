/*
 * Defines the stored email channel entity, whose name comes from a linked mailbox rule; the
 * companion type finds or creates one channel per rule.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.persistent.XdChannel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1

@ApiClass
@ApiDoc("Represents an email channel used in a helpdesk project. Email channels pull messages from an external mail service and process them according to the channel settings.")
open class XdMailboxChannel(entity: Entity) : XdChannel(entity) {
    override val type: String
        get() = "Email"

    override val name: String
        get() = mailboxRule.name ?: ""

    open val canUndoComment: Boolean
        get() = true

    /**
     * The link is required, and deleting this channel also deletes its rule.
     */
    var mailboxRule by xdLink1(XdMailboxRule, onDelete = OnDeletePolicy.CASCADE)

    companion object : XdNaturalEntityType<XdMailboxChannel>("MailboxChannel", TransientStoreContainer) {
        // Returns an existing channel already linked to this rule; otherwise creates one with the
        // link set.
        fun findOrNew(mailboxRule: XdMailboxRule): XdMailboxChannel = findOrNew {
            this.mailboxRule = mailboxRule
        }
    }
}
