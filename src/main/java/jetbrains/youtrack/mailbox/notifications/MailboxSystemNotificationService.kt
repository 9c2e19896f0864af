/*
 * Sends system notifications about mail-processing problems: an unresolvable sender, missing
 * rights to create issues or comments, a failed command, a broken mailbox connection, a failed
 * workflow and a deprecated Office 365 mailbox. Each public method picks a notification-case bean,
 * optionally builds e-mail headers and a block that fills the notification data, and hands them to
 * renderAndNotify. renderAndNotify asks notificationPersistService for persist jobs and persists
 * each one. The workflow and Office 365 notices are deferred to the maintenance job processor and
 * run inside a transaction, where failures are logged instead of thrown.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.commandListNotificationProperty
import jetbrains.youtrack.api.scheduling.maintenanceJobProcessor
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.notifications.main.integrationConfigurationNotificationProperty
import jetbrains.youtrack.notifications.main.messageIdNotificationProperty
import jetbrains.youtrack.notifications.persist.notificationPersistService
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.springframework.stereotype.Service

@Service
class MailboxSystemNotificationService {
    /**
     * The bean name is the simple class name with its first character lowercased, so
     * MailboxBadUserNotificationCase is looked up as "mailboxBadUserNotificationCase"; the lookup
     * succeeds only if the bean is registered under that name, and it is repeated on every call.
     */
    private fun getMailboxBadUserNotificationCase() = ServiceLocator.getBean(MailboxBadUserNotificationCase::class.java.simpleName.take(1).lowercase() + MailboxBadUserNotificationCase::class.java.simpleName.drop(1)) as MailboxBadUserNotificationCase

    private fun getMailboxBadPermissionUserNotificationCase() = ServiceLocator.getBean(MailboxBadPermissionUserNotificationCase::class.java.simpleName.take(1).lowercase() + MailboxBadPermissionUserNotificationCase::class.java.simpleName.drop(1)) as MailboxBadPermissionUserNotificationCase

    /**
     * Looks up the InsufficientPermissionsToCommentCase bean, using the same
     * first-letter-lowercased naming rule as the other getters.
     */
    private fun getMailboxInsufficientPermissionsToCommentCase() = ServiceLocator.getBean(InsufficientPermissionsToCommentCase::class.java.simpleName.take(1).lowercase() + InsufficientPermissionsToCommentCase::class.java.simpleName.drop(1)) as InsufficientPermissionsToCommentCase

    private fun getMailboxBadCommandNotificationCase() = ServiceLocator.getBean(MailboxBadCommandNotificationCase::class.java.simpleName.take(1).lowercase() + MailboxBadCommandNotificationCase::class.java.simpleName.drop(1)) as MailboxBadCommandNotificationCase

    private fun getMailboxBrokenConnectionNotificationCase() = ServiceLocator.getBean(MailboxBrokenConnectionNotificationCase::class.java.simpleName.take(1).lowercase() + MailboxBrokenConnectionNotificationCase::class.java.simpleName.drop(1)) as MailboxBrokenConnectionNotificationCase

    internal fun getMailboxBadWorkflowNotificationCase() = ServiceLocator.getBean(MailboxBadWorkflowNotificationCase::class.java.simpleName.take(1).lowercase() + MailboxBadWorkflowNotificationCase::class.java.simpleName.drop(1)) as MailboxBadWorkflowNotificationCase

    /**
     * Being a getter, this property performs a fresh ServiceLocator lookup on every access rather
     * than caching the bean.
     */
    internal val updateOffice365NotificationCase get() = ServiceLocator.getBean(UpdateOffice365NotificationCase::class.java.simpleName.take(1).lowercase() + UpdateOffice365NotificationCase::class.java.simpleName.drop(1)) as UpdateOffice365NotificationCase

    /**
     * The In-Reply-To header wraps the fetched message id in angle brackets, so an id of abc@host
     * becomes "<abc@host>", letting mail clients thread the notice as a reply to the original
     * e-mail; no context issue is passed.
     */
    fun notifyCantResolveUser(rule: XdMailboxRule, relatedProject: Entity, message: FetchedMessage) =
            renderAndNotify(
                    rule.maintainer,
                    getMailboxBadUserNotificationCase(),
                    null,
                    mapOf("In-Reply-To" to "<" + message.id + ">"),
                    MailboxSystemNotificationServiceNotifyCantResolveUserClosure(rule, message, relatedProject)
            )

    fun notifyResolvedUserHasNoRightsToCreateIssue(rule: XdMailboxRule, relatedProject: Entity, message: FetchedMessage) =
            renderAndNotify(
                    rule.maintainer,
                    getMailboxBadPermissionUserNotificationCase(),
                    null,
                    mapOf("In-Reply-To" to "<" + message.id + ">"),
                    MailboxSystemNotificationServiceNotifyResolvedUserHasNoRightsToCreateIssueClosure(rule, message, relatedProject)
            )

    /**
     * The related issue only reaches the data-filling closure; ctxIssue is still passed as null.
     */
    fun notifyResolvedUserHasNoRightsToCreateComment(rule: XdMailboxRule, relatedIssue: XdIssue, message: FetchedMessage) =
            renderAndNotify(
                    rule.maintainer,
                    getMailboxInsufficientPermissionsToCommentCase(),
                    null,
                    mapOf("In-Reply-To" to "<" + message.id + ">"),
                    MailboxSystemNotificationServiceNotifyResolvedUserHasNoRightsToCreateCommentClosure(rule, message, relatedIssue)
            )

    /**
     * Unlike the sibling methods, the data is filled inline: recipient, the failed command list,
     * the sender address, the message id and the mailbox entity.
     */
    fun notifyCantExecuteCommand(rule: XdMailboxRule, commandList: ICommandList, message: FetchedMessage) {
        renderAndNotify(
                rule.maintainer,
                getMailboxBadCommandNotificationCase(),
                null,
                mapOf("In-Reply-To" to "<" + message.id + ">"),
                {
                    set(recipientNotificationProperty, rule.maintainer.entity)
                    set(commandListNotificationProperty, commandList)
                    set(fromEmailNotificationProperty, message.fromEmail)
                    set(messageIdNotificationProperty, message.id)
                    set(integrationConfigurationNotificationProperty, rule.mailbox.entity)
                }
        )
    }

    /**
     * No headers are sent because there is no fetched message to reply to, and the recipient is
     * the given user instead of a rule maintainer.
     */
    fun notifyMailboxIntegrationBroken(mailbox: XdMailbox, userToNotify: XdUser, e: Exception) =
            renderAndNotify(
                    userToNotify,
                    getMailboxBrokenConnectionNotificationCase(),
                    null,
                    null,
                    MailboxSystemNotificationServiceNotifyMailboxIntegrationBrokenClosure(userToNotify, e, mailbox)
            )

    /**
     * Runs asynchronously: the maintainer is read in the caller's context before submission, while
     * rule.mailbox is read later inside the job's own transaction.
     */
    fun notifyBadWorkflow(rule: XdMailboxRule, e: Exception) {
        val userToNotify = rule.maintainer
        maintenanceJobProcessor.submit(object : LocalJob() {
            override fun execute() {
                try {
                    transactional {
                        renderAndNotify(
                                userToNotify,
                                getMailboxBadWorkflowNotificationCase(),
                                null,
                                null,
                                {
                                    set(recipientNotificationProperty, userToNotify.entity)
                                    set(errorMessageNotificationProperty, e.message ?: "")
                                    set(integrationConfigurationNotificationProperty, rule.mailbox.entity)
                                }
                        )
                    }
                } catch (e: Exception) {
                    // Swallowing the exception keeps a notification failure from propagating out
                    // of the maintenance job.
                    logger.warn("Failed to notify mailbox rule maintainer about the failed workflow", e)
                }
            }
        })
    }

    fun notifyDeprecatedOffice365MailboxMaintainer(rule: XdMailboxRule) {
        val userToNotify = rule.maintainer
        maintenanceJobProcessor.submit(object : LocalJob() {
            override fun execute() {
                try {
                    transactional {
                        // The closure receives the service instance so it can reach its internal
                        // members, and it is invoked with the transaction argument.
                        MailboxSystemNotificationServiceNotifyDeprecatedOffice365MailboxMaintainerClosure(this@MailboxSystemNotificationService, userToNotify, rule)(it)
                    }
                } catch (e: Exception) {
                    logger.warn("Failed to notify office365 mailbox maintainer about the deprecation", e)
                }
            }
        })
    }

    /**
     * Two of the persist-service arguments are always null here. All callers' inputs are merged
     * into one closure, and every returned job is persisted in list order; an empty list sends
     * nothing.
     */
    internal fun renderAndNotify(
            xdRecipient: XdUser,
            notificationCase: NotificationCase,
            ctxIssue: XdIssue? = null,
            emailHeaders: Map<String, String>? = null,
            updateData: (NotificationData.() -> Unit)? = null) {
        notificationPersistService.createSystemCaseNotificationPersistJobs(notificationCase, null,
                xdRecipient, ctxIssue, emailHeaders, null, MailboxSystemNotificationServiceRenderAndNotifyClosure(ctxIssue, notificationCase, updateData, xdRecipient)).forEach { it.persist() }
    }

    /**
     * The companion object supplies the logger used by the deferred jobs' catch blocks.
     */
    companion object : KLogging()
}
