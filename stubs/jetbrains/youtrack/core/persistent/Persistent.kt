// Stand-in for YouTrack core's persistent model: project documents, channels, comments, notification settings, the all-users group, the store's environment.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.notifications.sending.mailingService
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp
import java.net.URI

/** What belongs to a project and has a reporter: issues. */
abstract class XdProjectDocument(entity: Entity) : XdEntity(entity) {
    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var reporter by xdLink1(XdUser)
    var channel by xdLink0_1(XdChannel)
    var created by xdLongProp()
    var updated by xdLongProp()

    override fun constructor() {
        created = System.currentTimeMillis()
        updated = created
    }
}

/** The way an issue came in (e-mail, form, ...). */
abstract class XdChannel(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdChannel>("Channel", TransientStoreContainer)

    abstract val type: String
    abstract val name: String
}

abstract class XdComment(entity: Entity) : XdEntity(entity) {
    var text by xdStringProp()
    var author by xdLink1(XdUser)
    var created by xdLongProp()

    override fun constructor() {
        created = System.currentTimeMillis()
    }
}

/** The server's notification settings: JVM system properties `jetbrains.youtrack.baseUrl`, `jetbrains.youtrack.smtp.*`. */
class XdNotificationsConfig(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdNotificationsConfig>("NotificationsConfig", TransientStoreContainer)

    val baseUrl: String get() = System.getProperty("jetbrains.youtrack.baseUrl", "http://localhost:8080")
    val baseUrlHost: String get() = URI(baseUrl).host ?: "localhost"
    val enableSmtp: Boolean get() = System.getProperty("jetbrains.youtrack.smtp.enabled", "true").toBoolean()
    val smtpHost: String get() = mailingService.host
    val smtpFrom: String? get() = mailingService.from
}

/** The group every user is in. */
val xdAllUsersGroup: XdUserGroup
    get() = XdUserGroup.query(XdUserGroup::name eq "All Users").firstOrNull() ?: XdUserGroup.new { name = "All Users" }

/** The entity store; the in-memory store has no garbage collector, so its environment does nothing. */
object persistentEntityStore {
    object environment {
        /**
         * Empty in this stub, like resumeGC below, whereas a Xodus environment's suspendGC pauses
         * its garbage collector until resumeGC is called.
         */
        fun suspendGC() {}

        fun resumeGC() {}
    }
}
