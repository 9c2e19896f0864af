/*
 * Keeps in memory, per mailbox, the latest progress message, the latest error message and the
 * count of messages fetched last. A holder is created on first access by any getter or setter, so
 * a mailbox never seen reads as null messages and zero. updateStatus logs and then replaces the
 * transient status. updateStatusError logs and sets a separate error slot, which later status
 * updates leave alone until clearStatusError. Holder fields are volatile or atomic, so values
 * written by fetching threads are visible to readers without locking.
 */
package jetbrains.youtrack.mailbox.service

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.l10n.Localization
import jetbrains.youtrack.mailbox.mailboxContext
import jetbrains.youtrack.mailbox.persistence.XdMailbox

import org.springframework.stereotype.Component

@Component
@LocalScoped
class MailboxStatusRegistry {
    private val statuses = ConcurrentHashMap<XdMailbox, MailboxStatusHolder>()

    /**
     * Logs at warn with the stack trace when e is given, otherwise at info; either way only the
     * transient status changes.
     */
    fun updateStatus(mailbox: XdMailbox, status: Localization, e : Throwable? = null) {
        if (e != null) {
            XdMailbox.logger.warn("${mailboxContext.debugString}[Status] ${status.defaultMessage}", e)
        } else {
            XdMailbox.logger.info("${mailboxContext.debugString}[Status] ${status.defaultMessage}")
        }
        updateTransientStatus(mailbox, status)
    }

    /**
     * Logs at warn even when e is null, and writes the error inside a transactional block.
     */
    fun updateStatusError(mailbox: XdMailbox, status: Localization, e : Throwable? = null) {
        XdMailbox.logger.warn("${mailboxContext.debugString}[Status] ${status.defaultMessage}", e)
        transactional {
            getStatusHolder(mailbox).statusError = status
        }
    }

    fun updateTransientStatus(mailbox: XdMailbox, status: Localization) {
        getStatusHolder(mailbox).status = status
    }

    fun updateFetchedMessagesCount(mailbox: XdMailbox, count: Int) {
        getStatusHolder(mailbox).lastFetchMessages.set(count)
    }

    /**
     * Calling this for an unseen mailbox creates an empty holder and returns null.
     */
    fun getStatus(mailbox: XdMailbox): String? {
        return getStatusHolder(mailbox).status?.localizedMessage
    }

    fun getStatusError(mailbox: XdMailbox): String? {
        return getStatusHolder(mailbox).statusError?.localizedMessage
    }

    fun getFetchedMessageCount(mailbox: XdMailbox): Int {
        return getStatusHolder(mailbox).lastFetchMessages.get()
    }

    fun clearStatusError(mailbox: XdMailbox) {
        getStatusHolder(mailbox).statusError = null
    }

    private fun getStatusHolder(mailbox: XdMailbox): MailboxStatusHolder {
        // Kotlin's getOrPut on a ConcurrentMap goes through putIfAbsent, so threads racing on a
        // new mailbox end up sharing one holder.
        return statuses.getOrPut(mailbox) { MailboxStatusHolder() }
    }

    /**
     * Fields are set independently, so a reader may see a status from one update and a count from
     * another.
     */
    class MailboxStatusHolder {
        @Volatile var status : Localization? = null
        @Volatile var statusError : Localization? = null
        val lastFetchMessages : AtomicInteger = AtomicInteger()
    }
}
