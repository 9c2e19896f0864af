/*
 * Defines a mailbox failure notification case with a fixed id and no OAuth provider or error,
 * carrying a fixed title and description about Exchange Online mailboxes losing Basic Auth
 * support. It sits under the "mailboxGroup" notification group and cannot be customized. Its
 * template variables are the recipient, the error message and the hosted flag, and test data fills
 * these same three properties.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component
class UpdateOffice365NotificationCase : MailboxFailureNotificationCase(
        id = "mailbox_update_office365",
        oauthProvider = null,
        oauthError = null
) {

    override val title = "Action required: updates to YouTrack integrations with Microsoft Exchange Online mailboxes"

    override val description = "Microsoft will no longer support connections to Microsoft Exchange Online mailboxes that use Basic Auth"

    /**
     * Looked up by bean name on each call rather than held in a field.
     */
    override fun getParent(): NotificationGroup? = ServiceLocator.getBean("mailboxGroup") as NotificationGroup?

    override val customizable: Boolean
        get() = false

    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
        data[recipientNotificationProperty] = recipient.entity
        // Test data uses an empty error message and marks the service as hosted.
        data[errorMessageNotificationProperty] = ""
        data[isHostedNotificationProperty] = true
    }

    /**
     * Lists exactly the three properties that extendWithTestData fills.
     */
    override fun getAvailableVariables(): Set<NotificationDataProperty<*>> {
        return setOf(
                recipientNotificationProperty,
                errorMessageNotificationProperty,
                isHostedNotificationProperty
        )
    }
}
