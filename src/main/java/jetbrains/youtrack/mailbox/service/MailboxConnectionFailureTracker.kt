/*
 * Counts consecutive connection failures in memory for each set of mailbox connection settings.
 * When the count reaches certain values, it notifies the distinct maintainers of the mailbox's
 * rules. A success resets the count to zero, and a change of settings drops the entry.
 */
package jetbrains.youtrack.mailbox.service

import java.util.concurrent.ConcurrentHashMap
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.mailbox.inContext
import jetbrains.youtrack.mailbox.mailboxContext
import jetbrains.youtrack.mailbox.notifications.mailboxSystemNotificationService
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.toList
import mu.KLogging
import org.springframework.stereotype.Service

@Service
@LocalScoped
class MailboxConnectionFailureTracker {

    companion object : KLogging()

    // (connection params, number of consecutive connection failures)
    // not persisted, so it doesn't survive restarts
    private val mailboxes = ConcurrentHashMap<String, Int>()

    /**
     * The URL, login and password are joined with "|", so mailboxes with identical settings share
     * one counter.
     */
    private fun getCacheKey(mailbox: XdMailbox) = mailbox.inContext { mailboxContext.url + "|" + mailboxContext.login + "|" + mailboxContext.password }

    fun connectionSuccessful(mailbox: XdMailbox) {
        mailboxes[getCacheKey(mailbox)] = 0
    }

    fun connectionFailed(mailbox: XdMailbox, e: Exception) {
        val cacheKey = getCacheKey(mailbox)
        // Failures are counted only once a success has been recorded, because only
        // connectionSuccessful creates the entry. A mailbox that has never connected successfully
        // therefore triggers no notifications, however often it fails.
        if (mailboxes.containsKey(cacheKey)) {
            val failures = mailboxes[cacheKey] ?: 0
            mailboxes[cacheKey] = failures + 1
            // maintainers are notified on the 2nd, 15th and 50th consecutive failure
            if (mailboxes[cacheKey] == 2 || mailboxes[cacheKey] == 15 || mailboxes[cacheKey] == 50) {
                transactionalReadonly {
                    mailbox.rules.mapDistinct { it.maintainer }.toList().forEach { user ->
                        mailboxSystemNotificationService.notifyMailboxIntegrationBroken(mailbox, user, e)
                    }
                }
            }
        }
    }

    fun connectionSettingsChanged(mailbox: XdMailbox) {
        mailboxes.remove(getCacheKey(mailbox))
    }

}
