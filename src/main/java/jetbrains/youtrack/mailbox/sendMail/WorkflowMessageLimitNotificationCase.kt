/*
 * Describes a private notification headed "Workflow message limit exceeded". It maps each channel
 * component to a template file, files itself under the miscellaneous group and links itself to the
 * global notifications config as its integration.
 */
package jetbrains.youtrack.mailbox.sendMail

import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationComponentType.*
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.PrivateNotificationGroup
import jetbrains.youtrack.api.notifications.WithIntegration
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.notifications.main.miscellaneousGroup
import jetbrains.youtrack.notifications.sending.NotificationHeaderImpl
import kotlinx.dnq.XdEntity
import org.springframework.stereotype.Component

/**
 * Registered as a Spring bean, so callers reach it through a context lookup instead of
 * constructing it.
 */
@Component
class WorkflowMessageLimitNotificationCase : PrivateNotificationGroup("mailbox_notify_admin"), NotificationCase, WithIntegration {
    override val header: NotificationHeader
        get() = object : NotificationHeaderImpl("WL") {
            override fun getValue() = "Workflow message limit exceeded"
        }

    /**
     * The when has no else branch, so it must list every NotificationComponentType constant, and a
     * new constant forces an entry here.
     */
    override fun getTemplateId(type: NotificationComponentType): String {
        return when (type) {
            EMAIL_SUBJECT -> "workflow_message_limit_subject.ftl"
            EMAIL_BODY -> "workflow_message_limit_email.ftl"
            // Jabber reuses the email body template and has no template of its own.
            JABBER_BODY -> "workflow_message_limit_email.ftl"
            INBOX_SUBJECT -> "workflow_message_limit_inbox_subject.ftl"
            INBOX_BODY -> "workflow_message_limit_inbox_body.ftl"
        }
    }

    override fun getParent(): NotificationGroup = miscellaneousGroup

    override fun findIntegration(): XdEntity = XdNotificationsConfig.get()
}
