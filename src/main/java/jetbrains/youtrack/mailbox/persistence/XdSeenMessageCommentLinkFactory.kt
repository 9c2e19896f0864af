/*
 * Each call returns a new link object. The comment's property given as oppositeLink is the back
 * side, and the two delete policies say what happens when either end of the link is deleted.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdOneToOneOptionalLink
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

// Builds the optional one-to-one link from a seen message to its comment.
class XdSeenMessageCommentLinkFactory(private val oppositeLink: KProperty1<XdIssueComment, XdSeenMessage?>, private val dbPropertyName: String?, private val dbOppositePropertyName: String?, private val onDelete: OnDeletePolicy, private val onTargetDelete: OnDeletePolicy) : () -> XdOneToOneOptionalLink<XdSeenMessage, XdIssueComment> {
  /**
   * Every constructor argument is passed through unchanged, and only the target entity type is
   * fixed here.
   */
  override operator fun invoke() = XdOneToOneOptionalLink<XdSeenMessage, XdIssueComment>(XdIssueComment::class.entityType, oppositeLink, dbPropertyName, dbOppositePropertyName, onDelete, onTargetDelete)
}
