/*
 * Each call returns a new optional many-to-one link from a seen message to an issue. The issue's
 * seen-message query is the back side, and the two delete policies cover deletion of either end.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdManyToOneOptionalLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

// Builds the optional many-to-one link from a seen message to its issue.
class XdSeenMessageIssueLinkFactory(private val oppositeLink: KProperty1<XdIssue, XdMutableQuery<XdSeenMessage>>, private val dbPropertyName: String?, private val dbOppositePropertyName: String?, private val onDelete: OnDeletePolicy, private val onTargetDelete: OnDeletePolicy) : () -> XdManyToOneOptionalLink<XdSeenMessage, XdIssue> {
  /**
   * Only the target type XdIssue is fixed; names and policies come from the constructor.
   */
  override operator fun invoke() = XdManyToOneOptionalLink<XdSeenMessage, XdIssue>(XdIssue::class.entityType, oppositeLink, dbPropertyName, dbOppositePropertyName, onDelete, onTargetDelete)
}
