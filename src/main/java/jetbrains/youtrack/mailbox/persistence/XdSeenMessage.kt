/*
 * Records an email message seen by a mailbox, with optional links to the issue or comment it
 * belongs to and to a status. Before each flush it marks any linked issue and comment as having
 * email and copies its suspicious flag onto them. Recipients share one space-separated column, and
 * linked ids are kept without angle brackets.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_1_opposite_multi
import kotlinx.dnq.xdLink0_1_opposite_single
import kotlinx.dnq.xdLink1_opposite_multi
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdMutableSetProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdSeenMessage(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSeenMessage>("SeenMessage", TransientStoreContainer)

    var mailbox by xdLink1_opposite_multi(XdMailbox::seenMessages)
    var id by xdRequiredStringProp()
    var date by xdLongProp()
    var fromEmail by xdStringProp()
    var userLogin by xdStringProp()
    var subject by xdStringProp()
    var sourceEmail by xdBlobStringProp()
    var issueRoot by xdBooleanProp()
    var suspicious by xdBooleanProp()
    val linkedIds by xdMutableSetProp<XdSeenMessage, String>()
    /**
     * Deleting the linked issue clears this link instead of removing the message.
     */
    var issue by xdLink0_1_opposite_multi(XdIssue::emailMessages, onTargetDelete = OnDeletePolicy.CLEAR)
    var comment by xdLink0_1_opposite_single(XdIssueComment::emailMessage, onTargetDelete = OnDeletePolicy.CLEAR)
    var status by xdLink0_1(XdSeenMessageStatus)
    // Recipients stored as a single space-separated string
    private var recipientString by xdStringProp(dbName = "ccEmailsString")
    var recipients: List<String>
        get() {
            val str = recipientString ?: return emptyList()
            /**
             * Dropping blank pieces makes runs of spaces act as one separator, so "a  b" reads
             * back as [a, b].
             */
            return str.split(" ").filterNot { it.isBlank() }
        }
        set(value) {
            // An empty list stores an empty string, which the getter reads back as an empty list.
            recipientString = value.joinToString(" ")
        }

    override fun beforeFlush() {
        issue?.hasEmail = true
        issue?.suspiciousEmail = suspicious
        comment?.hasEmail = true
        comment?.suspiciousEmail = suspicious
    }

    /**
     * Case-sensitive substring match; a null sender or subject counts as no match.
     */
    fun matches(query: String): Boolean = id.contains(query) || fromEmail?.contains(query) ?: false || subject?.contains(query) ?: false

    fun addLinkedId(id: String) {
        // Strips every leading and trailing angle bracket, so "<x@y>" is stored as "x@y", and the
        // set keeps a single copy of a repeated id.
        this.linkedIds += id.trim('<', '>')
    }

    fun addLinkedIds(ids: Iterable<String>) {
        this.linkedIds += ids.map {
            it.trim('<', '>')
        }
    }
}
