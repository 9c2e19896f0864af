/*
 * Exposes a mailbox channel over REST, backed by the XdMailboxChannel entity that the entity
 * delegate supplies.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.channel.Channel
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.mailbox.persistence.XdMailboxChannel

open class MailboxChannel : Channel() {

    override val xdEntity: XdMailboxChannel by entityDelegate()

    @Suppress("unused")
    val mailboxRule: MailRule by readOnlyDelegate {
        // Built on each read by wrapping the mailbox rule entity of xdEntity as a MailRule.
        XodusDatabase.wrap(MailRule::class.java, xdEntity.mailboxRule.entity)
    }
}
