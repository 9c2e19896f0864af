package jetbrains.youtrack.mailbox.persistence

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdManyToOneOptionalLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

// Builds the optional many-to-one link from a seen message to its issue.
class XdSeenMessageIssueLinkFactory(oppositeLink: KProperty1<XdIssue, XdMutableQuery<XdSeenMessage>>, dbPropertyName: String?, dbOppositePropertyName: String?, onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy) : () -> XdManyToOneOptionalLink<XdSeenMessage, XdIssue> {
  private val oppositeLink = oppositeLink
  private val onDelete = onDelete
  private val onTargetDelete = onTargetDelete
  private val dbOppositePropertyName = dbOppositePropertyName
  private val dbPropertyName = dbPropertyName
  override operator fun invoke() = XdManyToOneOptionalLink<XdSeenMessage, XdIssue>(XdIssue::class.entityType, oppositeLink, dbPropertyName, dbOppositePropertyName, onDelete, onTargetDelete)
}
