package jetbrains.youtrack.mailbox.persistence

import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdOneToOneOptionalLink
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

// Builds the optional one-to-one link from a seen message to its comment.
class XdSeenMessageCommentLinkFactory(oppositeLink: KProperty1<XdIssueComment, XdSeenMessage?>, dbPropertyName: String?, dbOppositePropertyName: String?, onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy) : () -> XdOneToOneOptionalLink<XdSeenMessage, XdIssueComment> {
  private val oppositeLink = oppositeLink
  private val onDelete = onDelete
  private val onTargetDelete = onTargetDelete
  private val dbOppositePropertyName = dbOppositePropertyName
  private val dbPropertyName = dbPropertyName
  override operator fun invoke() = XdOneToOneOptionalLink<XdSeenMessage, XdIssueComment>(XdIssueComment::class.entityType, oppositeLink, dbPropertyName, dbOppositePropertyName, onDelete, onTargetDelete)
}
