/*
 * Checks that a mailbox rule's mail channel works, as a user job stored in the transient store.
 * The job first tests the mailbox connection, unless the mailbox is the cloud default. If the rule
 * forwards to an address other than the mailbox login, it then sends a test email whose custom
 * header names the rule. The outcome is written to connectionStatus, and failures notify the job's
 * author with the rule's project and rule attached. Send results arrive through closures wrapped
 * in a mail send listener, while markExpired acts as a timeout that moves a status still awaiting
 * a result to timed out.
 */
package jetbrains.youtrack.mailbox.persistence.jobs

import jetbrains.charisma.executor.SilentTransactionalUserActionJob
import jetbrains.charisma.persistent.usages.localId
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.plugin.IPlainTextUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.api.notifications.MailMessageBuilder
import jetbrains.youtrack.api.notifications.notificationProvider
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.mailbox.Localization
import jetbrains.youtrack.mailbox.MailboxConnection
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.service.internalNotificationsSender
import jetbrains.youtrack.notifications.sending.mailSendListenerFactory
import jetbrains.youtrack.notifications.sending.mailingService
import jetbrains.youtrack.notifications.sending.messageIdUtils
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.util.findById
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

import mu.KLoggable
import mu.KLogger

class XdCheckMailboxForwardingJob(entity: Entity) : XdUserJob(entity) {
    /**
     * The entity type lives in TransientStoreContainer, and new runs XdUserJob.doInit on the fresh
     * entity before the caller's init block, so the caller's block runs after the base job setup.
     */
    companion object : XdNaturalEntityType<XdCheckMailboxForwardingJob>("CheckMailboxForwardingJob", TransientStoreContainer), KLoggable {
        /**
         * Its value is "rule-" followed by the rule's localId, as set when the test email is built
         * below.
         */
        const val FORWARD_TEST_HEADER_NAME = "X-YouTrack-Test-Forward-Email"
        const val FETCH_DELAY_SECONDS = 10L
        const val FETCH_ATTEMPTS = 1

        override val logger: KLogger = logger()

        override fun new(init: XdCheckMailboxForwardingJob.() -> Unit): XdCheckMailboxForwardingJob {
            return super.new {
                XdUserJob.doInit(this)
                init()
            }
        }
    }

    /**
     * CASCADE means deleting the target rule also deletes this job; the link may be empty, but the
     * job body requires it to be set.
     */
    var mailrule: XdMailboxRule? by xdLink0_1(XdMailboxRule, onTargetDelete = OnDeletePolicy.CASCADE)
    /**
     * This required status holds the check's progress and result; markExpired treats the two
     * AWAITING values as still pending.
     */
    var connectionStatus by xdLink1(XdMailboxForwardingConnectionStatus)
    var messageId by xdStringProp()

    /**
     * Each read builds a new job wrapper around this entity; mailrule and author must both be set,
     * or the !! operators throw when the body runs.
     */
    override val job: SilentTransactionalUserActionJob<XdCheckMailboxForwardingJob>
        get() = SilentTransactionalUserActionJob(this) {
            val rule = mailrule!!
            val forwardedEmailAddress = rule.to
            val author = author!!

            // Cloud-default mailboxes skip the connection test and go straight to the forwarding
            // check.
            if (!rule.mailbox.cloudDefault) {
                logger.info("Checking mailbox connection")
                val connectionCheck = MailboxConnection(rule.mailbox).checkSync()

                // A failed connection marks CONNECTION_FAILED and returns before any test email is
                // sent; the author is notified only when the rule has a target address.
                if (!connectionCheck.success) {
                    logger.info("Mailbox connection failed")
                    connectionStatus = XdMailboxForwardingConnectionStatus.CONNECTION_FAILED
                    if (forwardedEmailAddress != null) {
                        internalNotificationsSender.sendNotification(
                            author,
                            Localization.mailboxChannelFailedTitle(),
                            Localization.mailboxChannelFailedToConnect(forwardedEmailAddress),
                            null,
                            listOf("project" to rule.project, "rule" to rule)
                        )
                    }
                    return@SilentTransactionalUserActionJob
                } else {
                    logger.info("Mailbox connection success")
                }
            } else {
                logger.info("Mailbox connection skipped because of cloud-default")
            }

            // If the rule's target equals the mailbox login, or there is no target, no forwarding
            // exists and the check ends with SUCCESS.
            val hasForward = transactional {
                rule.to != null && rule.to != rule.mailbox.login
            }

            if (!hasForward) {
                logger.info("No forwarding setup, finishing")
                connectionStatus = XdMailboxForwardingConnectionStatus.SUCCESS
                return@SilentTransactionalUserActionJob
            }

            try {
                val recipient = rule.to
                val subject = Localization.mailboxChannelTestEmailSubject()
                val body = Localization.mailboxChannelTestEmailBody()

                // The first closure receives this job and handles a successful send, and the
                // second handles a failed one; hasForward guarantees the address was non-null when
                // it was checked.
                val listener = mailSendListenerFactory.createContainerAwareListener(
                    XdCheckMailboxForwardingJobMessageSentClosure(this, rule, forwardedEmailAddress!!, author),
                    XdCheckMailboxForwardingJobSendingFailedClosure(forwardedEmailAddress, rule, author)
                )

                logger.info("Sending forwarding-test email to $recipient")

                // The body is sent both as plain text, converted by the plainTextUtil bean, and in
                // its original form, and each message gets a freshly generated Message-ID.
                MailMessageBuilder(listener).apply {
                    setService(mailingService)
                    addTo(recipient!!, null)
                    setFrom(notificationProvider.getFromEmailFor(mailrule?.project), null)
                    setSubject(subject)
                    setBody(ServiceLocator.getBean<IPlainTextUtil>("plainTextUtil").toPlainText(body), body)
                    addCustomHeader("Message-ID", messageIdUtils.generateId())
                    addCustomHeader(FORWARD_TEST_HEADER_NAME, "rule-${mailrule!!.localId}")
                    addCustomHeader("X-YouTrack-Host", xdNotificationsConfig.baseUrlHost)
                }.send()
            } catch (t: Throwable) {
                // Any throwable raised while building or sending goes to sendingFailed, which sets
                // SENDING_FAILED on the rule's current check job rather than necessarily on this
                // one.
                sendingFailed(forwardedEmailAddress, rule, author)
                logger.warn("Failed to send message to check forwarding setup", t)
            }
        }

    override fun generateName(): String {
        return "Check mailbox forwarding for mail rule ${mailrule?.name}"
    }

    /**
     * This watchdog does nothing if the rule, this entity or its stored record is gone; findById
     * throwing is taken to mean the job was removed.
     */
    fun markExpired(rule: XdMailboxRule, forwardedEmailAddress: String?, author: XdUser) {
        transactional {
            val jobReallyRemoved = try {
                XdCheckMailboxForwardingJob.findById(this@XdCheckMailboxForwardingJob.xdId)
                false
            } catch (t: Throwable) {
                true
            }

            val ruleReallyRemoved = rule.isRemoved
            val eventRemoved = this@XdCheckMailboxForwardingJob.isRemoved

            if (ruleReallyRemoved || eventRemoved || jobReallyRemoved) {
                logger.info("Obsolete check connection watchdog executed. Skipping.")
                return@transactional
            }

            val waitingStatuses = setOf(
                XdMailboxForwardingConnectionStatus.AWAITING_CONNECTION_CHECK,
                XdMailboxForwardingConnectionStatus.AWAITING_FORWARDED_MESSAGE
            )

            // Only the rule's current check job is inspected, so a status already set to SUCCESS
            // or to a failure stays as it is; only the two awaiting states become timed out.
            rule.checkConnectionJob?.apply {
                if (connectionStatus in waitingStatuses) {
                    logger.info("Mailbox forwarding test timed out")

                    rule.checkConnectionJob?.connectionStatus = XdMailboxForwardingConnectionStatus.AWAITING_FORWARDED_MESSAGE_TIMED_OUT
                    if (forwardedEmailAddress != null) {
                        internalNotificationsSender.sendNotification(
                            author,
                            Localization.mailboxChannelFailedTitle(),
                            Localization.mailboxChannelFailedToReceive(forwardedEmailAddress),
                            null,
                            listOf("project" to rule.project, "rule" to rule)
                        )
                    }
                }
            }
        }
    }
}

/**
 * The author is notified only when an address is known, but the status update runs regardless and
 * is skipped only when the rule has no check job.
 */
fun sendingFailed(forwardedEmailAddress: String?, rule: XdMailboxRule, author: XdUser) {
    XdCheckMailboxForwardingJob.logger.info("Test email sending failed")
    if (forwardedEmailAddress != null) {
        internalNotificationsSender.sendNotification(
            author,
            Localization.mailboxChannelFailedTitle(),
            Localization.mailboxChannelFailedToSend(forwardedEmailAddress),
            null,
            listOf("project" to rule.project, "rule" to rule)
        )
    }
    rule.checkConnectionJob?.connectionStatus = XdMailboxForwardingConnectionStatus.SENDING_FAILED
}
