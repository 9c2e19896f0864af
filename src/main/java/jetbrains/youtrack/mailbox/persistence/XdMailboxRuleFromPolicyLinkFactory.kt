/*
 * Builds on demand the required parent-to-one-child link from a mailbox rule to its from policy.
 * The policy's property named by oppositeLink is the back reference, and the names may be null.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlinx.dnq.link.XdParentToOneRequiredChildLink
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

class XdMailboxRuleFromPolicyLinkFactory(
    private val oppositeLink: KProperty1<XdFromPolicy, XdMailboxRule?>,
    private val dbPropertyName: String?,
    private val dbOppositePropertyName: String?
) : () -> XdParentToOneRequiredChildLink<XdMailboxRule, XdFromPolicy> {
    
    override fun invoke() = XdParentToOneRequiredChildLink(
        XdFromPolicy::class.entityType,
        oppositeLink,
        dbPropertyName,
        dbOppositePropertyName
    )
}
