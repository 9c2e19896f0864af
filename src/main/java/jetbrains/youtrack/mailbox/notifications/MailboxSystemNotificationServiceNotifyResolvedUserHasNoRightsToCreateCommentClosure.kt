/*
 * Callable object that fills notification data addressed to the mailbox rule's maintainer,
 * carrying the fetched message's sender address and id, the readable id of the related issue and
 * the rule's mailbox.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.notifications.main.integrationConfigurationNotificationProperty
import jetbrains.youtrack.notifications.main.messageIdNotificationProperty

internal class MailboxSystemNotificationServiceNotifyResolvedUserHasNoRightsToCreateCommentClosure internal constructor(private val rule: XdMailboxRule, private val message: FetchedMessage, private val relatedIssue: XdIssue) : (NotificationData) -> Unit {
    override fun invoke(data: NotificationData) {
        data[recipientNotificationProperty] = rule.maintainer.entity
        data[fromEmailNotificationProperty] = message.fromEmail
        // The issue is stored as its readable id string rather than as an entity, unlike the
        // project entity that the sibling closures store under projectNotificationProperty.
        data[issueIdNotificationProperty] = relatedIssue.idReadable
        data[messageIdNotificationProperty] = message.id
        data[integrationConfigurationNotificationProperty] = rule.mailbox.entity
    }
}
