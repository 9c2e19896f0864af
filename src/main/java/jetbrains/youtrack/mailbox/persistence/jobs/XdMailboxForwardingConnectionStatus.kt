/*
 * Defines a fixed set of statuses for a mailbox forwarding connection check as enum entities held
 * in the transient store container, each with a failed flag that callers can read instead of
 * matching individual values.
 */
package jetbrains.youtrack.mailbox.persistence.jobs

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.xdBooleanProp

open class XdMailboxForwardingConnectionStatus(entity: Entity): XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdMailboxForwardingConnectionStatus>("CheckMailboxForwardingConnectionStatus", TransientStoreContainer) {
        val AWAITING_CONNECTION_CHECK by enumField {}
        /**
         * Four values set failed to true: this one, the forwarded-message timeout, SENDING_FAILED
         * and FAILED_TO_DELIVER; the others leave it unset.
         */
        val CONNECTION_FAILED by enumField {
            failed = true
        }
        val AWAITING_FORWARDED_MESSAGE by enumField {}
        val AWAITING_FORWARDED_MESSAGE_TIMED_OUT by enumField {
            failed = true
        }
        val OBSOLETE by enumField {}
        val SUCCESS by enumField {}
        val SENDING_FAILED by enumField {
            failed = true
        }
        val FAILED_TO_DELIVER by enumField {
            failed = true
        }
    }


    /**
     * Written only by the enumField initializers above.
     */
    var failed by xdBooleanProp()
}
