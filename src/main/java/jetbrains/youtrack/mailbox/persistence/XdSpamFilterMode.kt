/*
 * Declares a stored enum entity named SpamFilterMode in TransientStoreContainer, with three
 * constants, MARK_TICKETS, BLOCK_TICKETS and NONE, each registered by its own enumField.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

class XdSpamFilterMode(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdSpamFilterMode>("SpamFilterMode", TransientStoreContainer) {
        val MARK_TICKETS by enumField{}
        val BLOCK_TICKETS by enumField{}
        val NONE by enumField{}
    }
}
