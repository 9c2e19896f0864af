/*
 * REST wrapper that exposes a persisted XdMailRuleFilterScope enum value through xdEntity, which
 * entityDelegate supplies.
 */
package jetbrains.youtrack.mailbox.rest.filters

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.mailbox.persistence.filters.XdMailRuleFilterScope

open class MailRuleFilterScope() : EnumXdEntity() {
    override val xdEntity: XdMailRuleFilterScope by entityDelegate()
}
