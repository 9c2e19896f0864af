package jetbrains.youtrack.mailbox.persistence

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdManyToOneRequiredLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

// Builds the required many-to-one link from a seen message to its mailbox.
class XdSeenMessageMailboxLinkFactory(oppositeLink: KProperty1<XdMailbox, XdMutableQuery<XdSeenMessage>>, dbPropertyName: String?, dbOppositePropertyName: String?, onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy) : () -> XdManyToOneRequiredLink<XdSeenMessage, XdMailbox> {
  private val oppositeLink = oppositeLink
  private val onDelete = onDelete
  private val onTargetDelete = onTargetDelete
  private val dbOppositePropertyName = dbOppositePropertyName
  private val dbPropertyName = dbPropertyName
  override operator fun invoke() = XdManyToOneRequiredLink<XdSeenMessage, XdMailbox>(XdMailbox::class.entityType, oppositeLink, dbPropertyName, dbOppositePropertyName, onDelete, onTargetDelete)
}
