/*
 * Abstract base for stored mail-rule filters: each filter hangs under an XdMailboxRule through
 * that rule's filters link, exposes a MailFilter to apply, and can produce a copy of itself.
 */
package jetbrains.youtrack.mailbox.persistence.filters

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.service.MailFilter
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdParent

abstract class XdMailRuleFilter(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdMailRuleFilter>("MailRuleFilter", TransientStoreContainer)

    /**
     * Backed by the rule's filters children link, so each filter has exactly one owning rule.
     */
    val rule: XdMailboxRule by xdParent(XdMailboxRule::filters)

    abstract val filter: MailFilter

    abstract fun clone(): XdMailRuleFilter
}
