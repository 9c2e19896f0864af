/*
 * Builds on demand the parent-to-many-children link from a mailbox rule to its filters. Each
 * filter's rule property is the back reference, and the database property names may be null.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.youtrack.mailbox.persistence.filters.XdMailRuleFilter
import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

class XdMailboxRuleFiltersLinkFactory(
    private val oppositeLink: KProperty1<XdMailRuleFilter, XdMailboxRule?>,
    private val dbPropertyName: String?,
    private val dbOppositePropertyName: String?
) : () -> XdParentToManyChildrenLink<XdMailboxRule, XdMailRuleFilter> {

    override fun invoke() = XdParentToManyChildrenLink(
        XdMailRuleFilter::class.entityType,
        oppositeLink,
        dbPropertyName,
        dbOppositePropertyName,
        false
    )
}
