/*
 * Session callback that asks the given service to render and send its
 * updateOffice365NotificationCase to one user. The data carries that user as recipient, an empty
 * error message, whether the instance is hosted, and the rule's mailbox.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.notifications.main.integrationConfigurationNotificationProperty
import jetbrains.exodus.database.TransientStoreSession

internal class MailboxSystemNotificationServiceNotifyDeprecatedOffice365MailboxMaintainerClosure internal constructor(private val service: MailboxSystemNotificationService,
                                                                                                                      private val userToNotify: XdUser,
                                                                                                                      private val rule: XdMailboxRule) : (TransientStoreSession) -> Unit {
    /**
     * The session argument is never read; it only lets this object serve as a session callback.
     */
    override fun invoke(session: TransientStoreSession) {
        // The updateData block has NotificationData as its receiver, so its indexed assignments
        // write into the data being rendered.
        service.renderAndNotify(userToNotify, service.updateOffice365NotificationCase, updateData = {
            this[recipientNotificationProperty] = userToNotify.entity
            this[errorMessageNotificationProperty] = ""
            this[isHostedNotificationProperty] = ConfigurationUtil.isYoutrackHosted()
            this[integrationConfigurationNotificationProperty] = rule.mailbox.entity
        })
    }
}
