// Stand-in for YouTrack's persistent model: issue comments, attachments (bytes in memory), tags, the deleted user; core's XdIssue/XdUser.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdProperty
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.util.findById
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.io.InputStream

typealias XdIssue = jetbrains.youtrack.core.persistent.issue.XdIssue
typealias XdUser = jetbrains.youtrack.core.persistent.user.XdUser
typealias XdProject = jetbrains.youtrack.core.persistent.issue.XdProject

/** Takes the place of deleted users in what they leave behind. */
class XdDeletedUser(entity: Entity) : XdUser(entity) {
    companion object : XdSingletonEntityType<XdDeletedUser>("DeletedUser", TransientStoreContainer) {
        override fun initSingleton(entity: XdDeletedUser) {
            entity.login = "deleted_user"
            entity.fullName = "Deleted User"
            entity.banned = true
        }
    }
}

class XdIssueComment(entity: Entity) : XdComment(entity) {
    companion object : XdNaturalEntityType<XdIssueComment>("IssueComment", TransientStoreContainer) {
        fun new(text: String, issue: XdIssue, author: XdUser): XdIssueComment = new {
            this.text = text
            this.issue = issue
            this.author = author
            issue.updated = created
        }
    }

    var issue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)

    val attachments: XdQuery<XdIssueAttachment> get() = XdIssueAttachment.filter { it.comment eq this@XdIssueComment }

    fun addAttachment(attachment: XdIssueAttachment) {
        attachment.issue = issue
        attachment.comment = this
    }
}

/** A file attached to an issue (and to one of its comments, if it came with one). */
class XdIssueAttachment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueAttachment>("IssueAttachment", TransientStoreContainer) {
        fun new(content: InputStream, init: XdIssueAttachment.() -> Unit): XdIssueAttachment = new {
            this.content = content.readBytes()
            init()
        }
    }

    var nameAndExtension by xdRequiredStringProp()
    var mimeType by xdStringProp()
    var content: ByteArray by XdProperty(null, ByteArray(0))
    var created by xdLongProp()
    var issue by xdLink0_1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
    var comment by xdLink0_1(XdIssueComment, onTargetDelete = OnDeletePolicy.CLEAR)

    val name: String get() = nameAndExtension
    val size: Long get() = content.size.toLong()
    val isImage: Boolean get() = mimeType?.startsWith("image/") == true

    fun <T> withContent(block: (InputStream) -> T): T = content.inputStream().use(block)

    override fun constructor() {
        created = System.currentTimeMillis()
    }
}

val XdIssue.attachments: XdQuery<XdIssueAttachment>
    get() = XdIssueAttachment.filter { it.issue eq this@attachments }

class XdIssueTag(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueTag>("IssueTag", TransientStoreContainer) {
        /** The tag of [owner] named [name], made if there is none. */
        fun findOrCreate(owner: XdUser, name: String): XdIssueTag? =
            filter { (it.owner eq owner) and (it.name eq name) }.firstOrNull() ?: new {
                this.owner = owner
                this.name = name
            }
    }

    var name by xdRequiredStringProp()
    var owner by xdLink1(XdUser)
    var cssClass by xdStringProp()
    val permittedReadUserGroups by xdLink0_N(XdUserGroup)

    fun tagIssue(issue: XdIssue) = issue.tags.add(this)
}

/** Shown to users as the project's e-mail address for replies. */
var XdProject.replyToEmail by xdStringProp()

fun <T : XdEntity> XdEntityType<T>.tryFindById(id: String): T? = try {
    findById(id)
} catch (e: RuntimeException) {
    null
}
