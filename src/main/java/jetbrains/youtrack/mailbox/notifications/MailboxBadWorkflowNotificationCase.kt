/*
 * Spring-registered mailbox failure notification case with a fixed id plus title and description
 * template keys. Its parent group is fetched by bean name. Test data sets the recipient and the
 * error property, and these two are the variables it exposes.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component
class MailboxBadWorkflowNotificationCase : MailboxFailureNotificationCase(
        "mailbox_bad_workflow",
        "NotificationTemplates.Mailbox_bad_workflow_title",
        "NotificationTemplates.Mailbox_bad_workflow_description"
) {
    /**
     * The parent is looked up by name on each call. A missing "mailboxGroup" bean, or one of the
     * wrong type, makes this throw.
     */
    override fun getParent() = ServiceLocator.getBean("mailboxGroup") as NotificationGroup

    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
        data.set(recipientNotificationProperty, recipient.entity)
        // The error property receives a fixed placeholder string, only for test data.
        data.set(errorMessageNotificationProperty, "test@mailbox.example")
    }

    /**
     * This matches the two properties that extendWithTestData fills.
     */
    override fun getAvailableVariables() = setOf(recipientNotificationProperty, errorMessageNotificationProperty)

}
