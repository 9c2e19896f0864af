/*
 * Read-only reference to MailRule.filters: only get is overridden, returning the rule's collection
 * as Any.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.PropertyReference1Impl

internal object MailRuleFiltersProperty : PropertyReference1Impl(MailRule::class.java, "filters", "getFilters()Ljava/util/Collection;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).filters
    }
}
