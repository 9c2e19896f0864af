/*
 * Spring-registered mailbox failure notification case with its own id plus title and description
 * template keys. It shares the parent group bean with the other mailbox cases. Test data sets the
 * recipient and the error property, and these two are the variables it exposes.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component
class MailboxBrokenConnectionNotificationCase : MailboxFailureNotificationCase(
        "mailbox_broken_connection",
        "NotificationTemplates.Mailbox_broken_connection_title",
        "NotificationTemplates.Mailbox_broken_connection_description"
) {
    /**
     * The parent is resolved from the context by bean name each time. If no NotificationGroup is
     * registered as "mailboxGroup", this throws.
     */
    override fun getParent() = ServiceLocator.getBean("mailboxGroup") as NotificationGroup

    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
        data.set(recipientNotificationProperty, recipient.entity)
        // A fixed placeholder string stands in for the error text when test data is built.
        data.set(errorMessageNotificationProperty, "test@mailbox.example")
    }

    /**
     * This is the same pair of properties that extendWithTestData fills.
     */
    override fun getAvailableVariables() = setOf(recipientNotificationProperty, errorMessageNotificationProperty)

}
