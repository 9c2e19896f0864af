/*
 * Fetches mail for one mailbox and runs it through the mailbox's active rules, either inline or as
 * a background job. processAsync wraps process in a LocalJob run as the mailbox user and submits
 * it under an exclusion group built from the mailbox id. process returns early when there are no
 * active rules; otherwise fetchLock marks the fetch as started, and each rule's source is drained
 * message by message through that rule. The outcome is written to the mailbox status and, on mail
 * errors, to the connection failure tracker. Collaborators are looked up from ServiceLocator on
 * every access.
 */
package jetbrains.youtrack.mailbox.service

import java.util.Locale

import javax.mail.MessagingException

import jetbrains.charisma.persistent.isReadonly
import jetbrains.youtrack.core.job.JobExclusionGroup
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.l10n.Localization
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.mailbox.Localization as MailboxLocalization
import jetbrains.youtrack.mailbox.MailRuleContextSnapshot
import jetbrains.youtrack.mailbox.MailboxJobProcessor
import jetbrains.youtrack.mailbox.inContext
import jetbrains.youtrack.mailbox.mailboxContext
import jetbrains.youtrack.mailbox.fetch.MailboxLifecycle
import jetbrains.youtrack.mailbox.fetch.RuleFetchStats
import jetbrains.youtrack.mailbox.fetch.mailboxLifecycle
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.persistence.XdMailboxUser
import jetbrains.youtrack.mailbox.source.EmailSourceFactory
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.springframework.beans.factory.BeanCreationNotAllowedException
import org.springframework.stereotype.Service

@Service
class MailboxFetchService {

    fun processAsync(mailbox: XdMailbox, callback: () -> Unit = {}) {
        // The group is keyed by the mailbox's entity id, so jobs for different mailboxes get
        // different groups.
        val exclusionGroup = JobExclusionGroup("mailbox", mailbox.entityId.toString())
        val mailboxUser = transactional { XdMailboxUser.get() }
        val job = object : LocalJob(user = mailboxUser) {
            override fun execute() {
                try {
                    process(mailbox)
                } catch (ex: Throwable) {
                    // Anything that escapes process is recorded in the mailbox status, inside the
                    // mailbox's context, instead of being left to the job runner.
                    mailbox.inContext { mailbox.updateStatus(MailboxLocalization.mailFetchingFailed, ex) }
                } finally {
                    // The callback runs in its own transaction whether or not processing failed.
                    transactional { callback() }
                }
            }
        }
        mailboxJobProcessor.submitExclusively(job, exclusionGroup)
    }

    fun process(mailbox: XdMailbox) {
        // Returning here skips the lifecycle start, the timestamps and every status update when no
        // rule would fetch anything.
        if (transactional { mailbox.activeRules.isEmpty() }) {
            return
        }
        fetchLock(mailbox) {
            try {
                transactional { mailbox.activeRules }.forEach { rule ->
                    transactionalReadonly { MailRuleContextSnapshot(rule) }.inContext {
                        // use closes the source after its messages are consumed, even when
                        // processing a message throws.
                        emailSourceFactory.getMailSource(rule).use { source ->
                            val stats = RuleFetchStats()
                            try {
                                source.forEach { message ->
                                    stats.record(rule.processMessage(message))
                                }
                            } finally {
                                // Counts are logged even after a partial run; the exception still
                                // reaches the catches below, which fail the whole fetch and skip
                                // any remaining rules.
                                stats.logRuleExecuted()
                            }
                        }
                    }
                }
                // Reached only when every active rule finished without throwing.
                connectionFailureTracker.connectionSuccessful(mailbox)
                mailbox.updateStatus(MailboxLocalization.mailFetchingFinished)
            } catch (e: MessagingException) {
                mailbox.updateStatus(MailboxLocalization.mailFetchingFailed, e)
                // The error text is the exception's simple class name and its message, for example
                // "MessagingException: timeout", with the same text used as the localized form.
                mailbox.updateStatusError(object : Localization {
                    override val defaultMessage: String = "${e::class.java.simpleName}: ${e.message}"
                    override val localizedMessage: String = defaultMessage
                })
                connectionFailureTracker.connectionFailed(mailbox, e)
            } catch (e: BeanCreationNotAllowedException) {
                mailbox.updateStatus(MailboxLocalization.mailFetchingFailed)
                logger.error { "Error while processing mailbox [${mailboxContext.url}]. YouTrack has been shut down" }
            } catch (e: Throwable) {
                mailbox.updateStatus(MailboxLocalization.mailFetchingFailed, e)
            }
        }
    }

    private fun fetchLock(mailbox: XdMailbox, job: () -> Unit) {
        mailbox.inContext {
            // When startIfNotRunning returns false, the job is skipped and neither the status nor
            // the timestamps change.
            if (mailboxLifecycle.startIfNotRunning(mailbox)) {
                transactional {
                    mailbox.lastFetchStart = System.currentTimeMillis()
                    mailbox.updateStatus(MailboxLocalization.mailFetchingStarted)
                    mailbox.clearStatusError()
                    // The listener registered for this mailbox, if any, is told that fetching has
                    // begun.
                    mailboxLifecycle.mailboxLifecycleListeners[mailbox]?.invoke(MailboxLifecycle.State.FETCHING)
                }
                try {
                    job()
                } finally {
                    // Lifecycle is finished in the finally so it is released even when the job
                    // throws; lastFetchFinish is written only if the transaction is not read-only.
                    mailboxLifecycle.finish(mailbox)
                    transactional {
                        if (!isReadonly) {
                            mailbox.lastFetchFinish = System.currentTimeMillis()
                        }
                    }
                }
            }
        }
    }

    // Beans are looked up by their simple class name with a lowercase first letter
    private val connectionFailureTracker: MailboxConnectionFailureTracker
        get() {
            val name = MailboxConnectionFailureTracker::class.java.simpleName
            // For example, MailboxConnectionFailureTracker is looked up as
            // mailboxConnectionFailureTracker.
            return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as MailboxConnectionFailureTracker
        }

    private val emailSourceFactory: EmailSourceFactory
        get() {
            val name = EmailSourceFactory::class.java.simpleName
            return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as EmailSourceFactory
        }

    private val mailboxJobProcessor: MailboxJobProcessor
        get() {
            val name = MailboxJobProcessor::class.java.simpleName
            return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as MailboxJobProcessor
        }

    companion object : KLogging()
}
