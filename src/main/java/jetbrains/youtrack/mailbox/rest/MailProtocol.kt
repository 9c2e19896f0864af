/*
 * Exposes an XdMailProtocol entity as an EnumXdEntity for REST, obtaining it through
 * entityDelegate.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.mailbox.persistence.XdMailProtocol

open class MailProtocol() : EnumXdEntity() {
    override val xdEntity: XdMailProtocol by entityDelegate()
}
