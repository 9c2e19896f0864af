/*
 * Defines an entity-backed enum of mail protocols, each entry pairing a protocol name with its
 * default port.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdRequiredStringProp

class XdMailProtocol(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdMailProtocol>("MailProtocol", TransientStoreContainer) {
        val POP by enumField { protocolName = "pop3"; defaultPort = 110 }
        val POPS by enumField { protocolName = "pop3s"; defaultPort = 995 }
        val IMAP by enumField { protocolName = "imap"; defaultPort = 143 }
        val IMAPS by enumField { protocolName = "imaps"; defaultPort = 993 }
        /**
         * This entry reports "https" on port 443 rather than a mail protocol name.
         */
        val OFFICE365 by enumField { protocolName = "https"; defaultPort = 443 }
    }

    /**
     * Stored under the database property "name"; the internal setter keeps assignment within this
     * module, as in the initializers above.
     */
    var protocolName by xdRequiredStringProp(dbName = "name")
        internal set

    var defaultPort by xdIntProp()
        internal set

    override fun toString(): String {
        return protocolName
    }
}
