/*
 * Builds on demand the parent-to-many-children link from a mailbox to its rules. Each rule's
 * mailbox property points back, and both database property names are non-null.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

class XdMailboxRulesLinkFactory(
    private val oppositeLink: KProperty1<XdMailboxRule, XdMailbox?>,
    private val dbPropertyName: String,
    private val dbOppositePropertyName: String
) : () -> XdParentToManyChildrenLink<XdMailbox, XdMailboxRule> {
    override fun invoke() = XdParentToManyChildrenLink(
        XdMailboxRule::class.entityType,
        oppositeLink,
        dbPropertyName,
        dbOppositePropertyName,
        false
    )
}
