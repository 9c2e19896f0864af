/*
 * Counts consecutive connection failures per mailbox and notifies the maintainers of its rules
 * when the count reaches certain values. A success resets the count to zero, and only mailboxes
 * with a recorded success are counted. A settings change drops the entry, so counting restarts
 * only after the next success.
 */
package jetbrains.youtrack.mailbox

import java.util.concurrent.ConcurrentHashMap

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.mailbox.notifications.mailboxNotificationService
import jetbrains.youtrack.mailbox.persistence.XdMailbox

import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.toList

import mu.KLogging

import org.springframework.stereotype.Service

@Service("legacyMailboxConnectionFailureTracker")
@LocalScoped
class MailboxConnectionFailureTracker {
    companion object : KLogging()

    private val mailboxes = ConcurrentHashMap<String, Int>()

    /**
     * The key includes the password, so changing the URL, login or password yields a different key
     * with no recorded success.
     */
    private fun getCacheKey(mailbox: XdMailbox): String = mailbox.url + "|" + mailbox.login + "|" + mailbox.password

    fun connectionSuccessful(mailbox: XdMailbox) {
        val cacheKey = getCacheKey(mailbox)
        this.mailboxes[cacheKey] = 0
    }

    fun connectionFailed(mailbox: XdMailbox, e: Exception) {
        val cacheKey = getCacheKey(mailbox)
        // only mailboxes that have connected successfully before are tracked
        if (cacheKey !in this.mailboxes.keys) {
            return
        }
        // For example, a mailbox with 1 failure since its last success moves to 2 here.
        this.mailboxes[cacheKey] = (this.mailboxes[cacheKey] ?: 0) + 1

        when (this.mailboxes[cacheKey]) {
            // Notifications fire only on the 2nd, 15th and 50th consecutive failure. Sixty
            // failures in a row send three rounds, and later failures stay silent until a success
            // resets the count.
            2, 15, 50 -> {
                // mapDistinct sends each maintainer one notification, even if they maintain
                // several rules of this mailbox.
                mailbox.rules.mapDistinct { it.maintainer }.toList().forEach {
                    mailboxNotificationService.notifyMailboxIntegrationBroken(it, e)
                }
            }
        }
    }

    fun connectionSettingsChanged(mailbox: XdMailbox) {
        val cacheKey = getCacheKey(mailbox)
        this.mailboxes.remove(cacheKey)
    }
}
