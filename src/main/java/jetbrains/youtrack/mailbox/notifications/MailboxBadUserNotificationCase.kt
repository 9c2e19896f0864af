/*
 * Notification case mailbox_bad_user, registered as a Spring component whose parent group is
 * fetched by the bean name mailboxGroup; its template may use the recipient, sender address and
 * project variables.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component
class MailboxBadUserNotificationCase : MailboxFailureNotificationCase(
        "mailbox_bad_user",
        "NotificationTemplates.Mailbox_bad_user_title",
        "NotificationTemplates.Mailbox_bad_user_description"
) {
    override fun getParent() = ServiceLocator.getBean("mailboxGroup") as NotificationGroup

    /**
     * Fills the recipient from the given user and the sender with a fixed example address.
     */
    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
        data.set(recipientNotificationProperty, recipient.entity)
        data.set(fromEmailNotificationProperty, "test@mailbox.example")
    }

    override fun getAvailableVariables() = setOf(recipientNotificationProperty, fromEmailNotificationProperty, projectNotificationProperty)
}
