/*
 * Exposes a stored seen message (XdSeenMessage) as a REST entity, with each field read from or
 * written to the underlying persistent entity through a property delegate. The issue, comment and
 * status fields are links to other REST entities. Access checks defer to the owning mailbox, and
 * client updates can change only the status.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueComment
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage

open class SeenMessage : DatabaseEntity() {
    override val xdEntity: XdSeenMessage by entityDelegate()

    var messageId: String? by string().by("id")
    /**
     * Computed on each read from the stored linked ids joined by single spaces, for example ids a
     * and b give "a b". It cannot be set by clients.
     */
    val relatedIds: String? by readOnlyDelegate { xdEntity.linkedIds.joinToString(" ") }
    var date: Long by long()
    var fromEmail: String? by string()
    var userLogin: String? by string()
    var subject: String? by string()
    var sourceEmail: String? by text()

    var issue: Issue? by directed(Issue::class.java)
    var comment: IssueComment? by directed(IssueComment::class.java)

    var status: SeenMessageStatus? by directed(SeenMessageStatus::class.java)

    // Access is granted through the mailbox the message was received by
    override fun isAccessible(): Boolean =
        XodusDatabase.wrap(Mailbox::class.java, xdEntity.mailbox.entity).canAccess()

    /**
     * Only the status link is copied from the incoming entity, and only when the request supplies
     * it. Any other fields in the payload are ignored.
     */
    override fun updateFrom(that: Entity) {
        if (that.provides(SeenMessage::status)) {
            applyLink(that, SeenMessage::status)
        }
    }
}
