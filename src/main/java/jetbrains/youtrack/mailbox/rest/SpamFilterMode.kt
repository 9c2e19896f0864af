/*
 * REST wrapper that exposes a persisted XdSpamFilterMode enum value through xdEntity, which
 * entityDelegate supplies.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.mailbox.persistence.XdSpamFilterMode

open class SpamFilterMode() : EnumXdEntity() {
    override val xdEntity: XdSpamFilterMode by entityDelegate()
}
