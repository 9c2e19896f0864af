/*
 * Runs as a background job that tells a user a mailbox rule's workflow failed, passing the
 * exception's message into the notification.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.exodus.core.execution.Job
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser

internal class MailboxNotificationsServiceNotifyBadWorkflowClosure(private val service: MailboxNotificationsService,
                                                                   private val userToNotify: XdUser,
                                                                   private val e: Exception) : Job() {

    override fun execute() {
        try {
            // Rendering and sending read persistent entities, so both run inside a transaction; a
            // null exception message becomes an empty string.
            transactional {
                service.renderAndNotify(userToNotify, service.mailboxBadWorkflowNotificationCase) {
                    it[recipientNotificationProperty] = userToNotify.entity
                    it[errorMessageNotificationProperty] = e.message ?: ""
                }
            }
        } catch (e1: Exception) {
            MailboxNotificationsService.logger.warn("Failed to notify mailbox rule maintainer about the failed workflow", e1)
        }

    }

}
