/*
 * REST wrapper for a mailbox forwarding connection status, an enum-like entity whose persistent
 * XdMailboxForwardingConnectionStatus comes from the entity delegate.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.mailbox.persistence.jobs.XdMailboxForwardingConnectionStatus

open class MailboxForwardingConnectionStatus : EnumXdEntity() {
    override val xdEntity by entityDelegate<XdMailboxForwardingConnectionStatus>()
}
