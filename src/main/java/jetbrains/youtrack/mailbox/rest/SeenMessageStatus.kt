/*
 * Enum-style REST view of a stored seen-message status, exposing its presentation text read-only
 * from the underlying persistent entity.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.mailbox.persistence.XdSeenMessageStatus

open class SeenMessageStatus : EnumXdEntity() {
    override val xdEntity: XdSeenMessageStatus by entityDelegate()

    val presentation: String by readOnlyDelegate { xdEntity.presentation }
}
