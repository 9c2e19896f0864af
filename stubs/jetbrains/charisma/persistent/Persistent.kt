// Stand-in for YouTrack's main persistent module: REST views of issues, comments, projects; app metadata; read-only flag; Hub user resolver.
package jetbrains.charisma.persistent

import jetbrains.charisma.customfields.simple.common.persistence.XdSimpleProjectCustomField
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.channel.Channel
import jetbrains.charisma.persistent.channel.ChannelTypeAware
import jetbrains.charisma.persistence.user.User
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.singleton.XdSingletonEntityType
import org.joda.time.DateTimeZone

open class Project : DatabaseEntity() {
    override val xdEntity: XdProject by entityDelegate()

    val name: String by readOnlyDelegate { xdEntity.name }
    val shortName: String by readOnlyDelegate { xdEntity.shortName }
    val leader: User? by readOnlyDelegate { xdEntity.leader?.let { XodusDatabase.wrap(User::class.java, it.entity) } }
    val type: ProjectType? by readOnlyDelegate { XodusDatabase.wrap(ProjectType::class.java, xdEntity.type.entity) }
}

/** A project's type, by its `name`: DEFAULT or HELPDESK. */
open class ProjectType : EnumXdEntity() {
    override val xdEntity: XdProjectType by entityDelegate()
}

/** An issue with its comments, attachments and tags. */
open class Issue : DatabaseEntity() {
    override val xdEntity: XdIssue by entityDelegate()

    val idReadable: String by readOnlyDelegate { xdEntity.idReadable }
    val summary: String? by readOnlyDelegate { xdEntity.summary }
    val description: String? by readOnlyDelegate { xdEntity.description }
    val reporter: User by readOnlyDelegate { XodusDatabase.wrap(User::class.java, xdEntity.reporter.entity) }
    val tags: List<String> by readOnlyDelegate { xdEntity.tags.toList().map { it.name } }
    /** The values of the issue's custom fields (those of its project), by field name. */
    val fields: Map<String, String?> by readOnlyDelegate {
        XdSimpleProjectCustomField.filter { it.project eq xdEntity.project }.toList()
            .associate { it.name to xdEntity.getFieldValue(it.name) }
    }
    val comments: List<IssueComment> by readOnlyDelegate {
        XdIssueComment.filter { it.issue eq xdEntity }.toList().map { XodusDatabase.wrap(IssueComment::class.java, it.entity) }
    }
    val attachments: List<Map<String, Any?>> by readOnlyDelegate {
        xdEntity.attachments.toList().map { mapOf("name" to it.name, "mimeType" to it.mimeType, "size" to it.size) }
    }
    /** The channel the issue came by, if the user may read it, in the view that the ChannelTypeAware bean of its type names. */
    val channel: Channel? by readOnlyDelegate {
        xdEntity.channel?.takeIf { it.isAccessible() }?.let { channel ->
            ServiceLocator.context.getBeansOfType(ChannelTypeAware::class.java).values
                .first { it.persistentClass.entityClass.isInstance(channel) }.let { XodusDatabase.wrap(it.gapClass, channel.entity) }
        }
    }

    companion object {
        /** The issue with this database id or readable id (`PRJ-12`), if any. */
        @Suppress("UNUSED_PARAMETER")
        fun issueFromIdOrNull(store: Any?, id: String): XdIssue? = XdIssue.tryFindById(id) ?: XdIssue.findByReadableId(id)
    }
}

open class IssueComment : DatabaseEntity() {
    override val xdEntity: XdIssueComment by entityDelegate()

    val text: String? by readOnlyDelegate { xdEntity.text }
    val created: Long by readOnlyDelegate { xdEntity.created }
    val author: User by readOnlyDelegate { XodusDatabase.wrap(User::class.java, xdEntity.author.entity) }
    val attachments: List<String> by readOnlyDelegate { xdEntity.attachments.toList().map { it.name } }
}

/** JVM system properties `jetbrains.youtrack.domain`, `jetbrains.youtrack.timezone`. */
class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdApplicationMetaData>("ApplicationMetaData", TransientStoreContainer)

    val domain: String? get() = System.getProperty("jetbrains.youtrack.domain")
    val timezone: DateTimeZone get() = System.getProperty("jetbrains.youtrack.timezone")?.let { DateTimeZone.forID(it) } ?: DateTimeZone.getDefault()
}

val xdApplicationMetaData: XdApplicationMetaData get() = XdApplicationMetaData.get()

val xdNotificationsConfig: XdNotificationsConfig get() = XdNotificationsConfig.get()

/** JVM system property `jetbrains.youtrack.readonly`. */
val isReadonly: Boolean get() = System.getProperty("jetbrains.youtrack.readonly").toBoolean()

object hubUuidResolver {
    /** Hub users are not here: a user is found by its database id only. */
    fun resolveUser(uuid: String): XdUser? = XdUser.tryFindById(uuid)
}
