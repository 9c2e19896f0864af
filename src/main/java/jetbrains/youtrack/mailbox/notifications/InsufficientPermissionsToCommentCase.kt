/*
 * Spring-registered mailbox failure notification case with a fixed id plus title and description
 * template keys. Its parent group is looked up by bean name. Its test data fills the recipient and
 * a sample sender email, the same two variables it declares as available.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component
class InsufficientPermissionsToCommentCase : MailboxFailureNotificationCase(
        "mailbox_user_no_rights_to_comment",
        "NotificationTemplates.Mailbox_no_permissions_title",
        "NotificationTemplates.Mailbox_no_permissions_descr") {
    /**
     * The group is resolved from the context on every call. A missing bean named "mailboxGroup",
     * or one that is not a NotificationGroup, makes this fail.
     */
    override fun getParent() = ServiceLocator.getBean("mailboxGroup") as NotificationGroup

    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
        data.set(recipientNotificationProperty, recipient.entity)
        // A placeholder sender address, used only when building test data.
        data.set(fromEmailNotificationProperty, "test@mailbox.example")
    }

    /**
     * These are exactly the two properties that extendWithTestData sets.
     */
    override fun getAvailableVariables() = setOf(recipientNotificationProperty, fromEmailNotificationProperty)
}
