/*
 * Callable object that fills a NotificationData map addressed to the mailbox rule's maintainer,
 * with the fetched message's sender address and id, the given project entity and the rule's
 * mailbox.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.notifications.main.integrationConfigurationNotificationProperty
import jetbrains.youtrack.notifications.main.messageIdNotificationProperty

internal class MailboxSystemNotificationServiceNotifyCantResolveUserClosure internal constructor(private val rule: XdMailboxRule,
                                                                                           private val message: FetchedMessage,
                                                                                           private val relatedProject: Entity) : (NotificationData) -> Unit {
    override fun invoke(data: NotificationData) {
        // The rule's maintainer receives this notice, not the address the message came from.
        data[recipientNotificationProperty] = rule.maintainer.entity
        data[fromEmailNotificationProperty] = message.fromEmail
        data[projectNotificationProperty] = relatedProject
        data[messageIdNotificationProperty] = message.id
        // The mailbox is taken from the rule, so the notice points at the integration
        // configuration that fetched the message.
        data[integrationConfigurationNotificationProperty] = rule.mailbox.entity
    }
}
