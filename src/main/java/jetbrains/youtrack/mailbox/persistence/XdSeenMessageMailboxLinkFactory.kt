/*
 * Each call returns a new required many-to-one link from a seen message to its mailbox. The
 * mailbox's seen-message query is the opposite side, and the delete policies cover deletion of
 * either end.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdManyToOneRequiredLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

// Builds the required many-to-one link from a seen message to its mailbox.
class XdSeenMessageMailboxLinkFactory(private val oppositeLink: KProperty1<XdMailbox, XdMutableQuery<XdSeenMessage>>, private val dbPropertyName: String?, private val dbOppositePropertyName: String?, private val onDelete: OnDeletePolicy, private val onTargetDelete: OnDeletePolicy) : () -> XdManyToOneRequiredLink<XdSeenMessage, XdMailbox> {
  /**
   * Names and policies pass through as given; only the XdMailbox target type is fixed here.
   */
  override operator fun invoke() = XdManyToOneRequiredLink<XdSeenMessage, XdMailbox>(XdMailbox::class.entityType, oppositeLink, dbPropertyName, dbOppositePropertyName, onDelete, onTargetDelete)
}
