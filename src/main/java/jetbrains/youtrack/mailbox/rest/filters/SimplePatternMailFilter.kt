/*
 * Adapts a stored simple-regexp mail filter for the REST layer, exposing its patterns text, an
 * optional scope and an acceptMatched flag as properties backed by the persistent entity. Access
 * follows the owning rule, and updateFrom copies these values from another entity.
 */
package jetbrains.youtrack.mailbox.rest.filters

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string_required
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.mailbox.persistence.filters.XdSimpleRegexpMailFilter
import jetbrains.youtrack.mailbox.rest.MailRule

/**
 * rule's filter.
 */
public class SimplePatternMailFilter : MailRuleFilter() {
    override val xdEntity: XdSimpleRegexpMailFilter by entityDelegate()
    public var patterns: String by string_required()
    public var scope: MailRuleFilterScope? by directed_enum(MailRuleFilterScope::class.java)
    public var acceptMatched: Boolean by boolean()

    /**
     * A filter with no owning rule is never accessible; otherwise the rule's own canAccess check
     * decides.
     */
    override fun isAccessible(): Boolean {
        return rule?.canAccess() ?: false
    }

    override fun updateFrom(that: Entity) {
        // The base class's fields are applied first, then this filter's own three.
        super.updateFrom(that)
        this.apply(that, SimplePatternMailFilter::patterns)
        this.apply(that, SimplePatternMailFilter::acceptMatched)
        // Scope goes through applyLink rather than apply because it is an enum link delegated by
        // directed_enum.
        this.applyLink(that, SimplePatternMailFilter::scope)
    }
}
