// Stand-in for YouTrack's notifications API: data properties and data, cases, groups, templates, and the services that send them.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.notifications.persist.notificationPersistService
import kotlinx.dnq.XdEntity
import org.springframework.stereotype.Component

interface NotificationDataProperty<T> {
    val name: String
    val type: String
}

interface IdenticalSerializableNotificationDataProperty<T> : NotificationDataProperty<T>

/** A host property; its name is the variable that templates use. */
internal class HostNotificationDataProperty<T>(override val name: String, override val type: String) : NotificationDataProperty<T>

val recipientNotificationProperty: NotificationDataProperty<Entity> = HostNotificationDataProperty("recipient", "User")
val projectNotificationProperty: NotificationDataProperty<Entity> = HostNotificationDataProperty("project", "Project")
val issueNotificationProperty: NotificationDataProperty<IssueSnapshotAdapter> = HostNotificationDataProperty("issue", "Issue")
val commentNotificationProperty: NotificationDataProperty<Entity> = HostNotificationDataProperty("comment", "IssueComment")
val commandListNotificationProperty: NotificationDataProperty<ICommandList> = HostNotificationDataProperty("commandList", "CommandList")
val headerNotificationProperty: NotificationDataProperty<String> = HostNotificationDataProperty("header", "String")
val supportEmailNotificationProperty: NotificationDataProperty<String> = HostNotificationDataProperty("support_email", "String")

/** The values a notification is rendered from, by property name. */
class NotificationData {
    val values = LinkedHashMap<String, Any?>()

    operator fun <T> set(property: NotificationDataProperty<T>, value: T?) {
        values[property.name] = value
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(property: NotificationDataProperty<T>): T? = values[property.name] as T?
}

enum class NotificationComponentType { EMAIL_SUBJECT, EMAIL_BODY, JABBER_BODY, INBOX_SUBJECT, INBOX_BODY }

interface NotificationGroup {
    val id: String

    fun getParent(): NotificationGroup? = null
}

open class PrivateNotificationGroup(override val id: String) : NotificationGroup

/** A kind of notification: its templates (resources under notifications/) per component. */
interface NotificationCase : NotificationGroup {
    val header: NotificationHeader

    fun getTemplateId(type: NotificationComponentType): String
}

interface WithIntegration {
    fun findIntegration(): XdEntity?
}

interface NotificationTemplateDescriptor {
    fun getLocalTemplates(): List<NotificationTemplateDescriptor>
}

/** A template that others include by its file name. */
abstract class AbstractNotificationTemplateDescriptor(val templateId: String) : NotificationTemplateDescriptor {
    override fun getLocalTemplates(): List<NotificationTemplateDescriptor> = emptyList()
}

object NotificationService {
    /** Renders [case] for [recipient] with the data that [fill] sets, and mails it. */
    fun notifyCase(case: NotificationCase, recipient: XdUser, fill: NotificationData.() -> Unit) =
        notificationPersistService.createSystemCaseNotificationPersistJobs(case, null, recipient, null, null, null, fill).forEach { it.persist() }
}

val notificationService = NotificationService

/** Mails a ready text to a user. */
@Component("internalNotificationsSender")
class InternalNotificationsSender {
    fun sendNotification(recipient: XdUser, title: String, body: String, url: String?, context: List<Pair<String, Any?>>) =
        notificationPersistService.createEmailPersistJobs(recipient, null, null) { title to if (url == null) body else "$body\n\n$url" }
            .forEach { it.persist() }
}
