/*
 * Notification case mailbox_submitted_issue, a Spring component whose parent is fetched by the
 * bean name mailboxGroup; it mirrors the submitted-comment case without the comment variable.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component
class MailboxSubmittedIssueNotificationCase : MailboxFailureNotificationCase(
        "mailbox_submitted_issue",
        "NotificationTemplates.Mailbox_submitted_issue_title",
        "NotificationTemplates.Mailbox_submitted_issue_description"
) {
    override fun getParent() = ServiceLocator.getBean("mailboxGroup") as NotificationGroup

    /**
     * Only the recipient and a fixed From line as in-reply text are filled; the issue and the
     * other listed variables stay unset in the test data.
     */
    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
        data.set(recipientNotificationProperty, recipient.entity)
        data.set(inReplyTextNotificationProperty, "From: test@mailbox.example")
    }

    override fun getAvailableVariables() = setOf(recipientNotificationProperty, issueNotificationProperty, inReplyTextNotificationProperty,
            newUserNotificationProperty, passwordNotificationProperty, ruleMaintainerNotificationProperty, isHostedNotificationProperty)
}
