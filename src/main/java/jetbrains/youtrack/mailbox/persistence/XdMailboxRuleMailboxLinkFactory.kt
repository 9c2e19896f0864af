/*
 * Builds on demand the many-children-to-parent link from a mailbox rule to its mailbox. The
 * mailbox's rules query is the opposite side, and either database property name may be null.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlinx.dnq.link.XdManyChildrenToParentLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

class XdMailboxRuleMailboxLinkFactory(
    private val oppositeLink: KProperty1<XdMailbox, XdMutableQuery<XdMailboxRule>>,
    private val dbPropertyName: String?,
    private val dbOppositePropertyName: String?) : () -> XdManyChildrenToParentLink<XdMailboxRule, XdMailbox> {

    override fun invoke() = XdManyChildrenToParentLink(
        XdMailbox::class.entityType,
        oppositeLink,
        dbPropertyName,
        dbOppositePropertyName
    )
}
