/*
 * Notification case mailbox_submitted_comment, registered as a Spring component whose parent is
 * looked up by the bean name mailboxGroup on each getParent call.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.commentNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component
class MailboxSubmittedCommentNotificationCase : MailboxFailureNotificationCase(
        "mailbox_submitted_comment",
        "NotificationTemplates.Mailbox_submitted_comment_title",
        "NotificationTemplates.Mailbox_submitted_comment_description"
) {
    override fun getParent() = ServiceLocator.getBean("mailboxGroup") as NotificationGroup

    /**
     * Test data fills only the recipient and the in-reply text, a From line with a fixed example
     * address; the other listed variables stay unset.
     */
    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
        data.set(recipientNotificationProperty, recipient.entity)
        data.set(inReplyTextNotificationProperty, "From: test@mailbox.example")
    }

    /**
     * The same list as the submitted-issue case plus commentNotificationProperty.
     */
    override fun getAvailableVariables() = setOf(recipientNotificationProperty, issueNotificationProperty, commentNotificationProperty,
            inReplyTextNotificationProperty, newUserNotificationProperty, passwordNotificationProperty, ruleMaintainerNotificationProperty,
            isHostedNotificationProperty)
}
