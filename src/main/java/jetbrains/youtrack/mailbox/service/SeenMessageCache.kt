/*
 * Decides whether a mail message is rebuilt from a stored seen-message record, fetched anew, or
 * skipped. The mailbox's own record is checked first, then a record with the same id from any
 * mailbox. Stored raw source is parsed into a MimeMessage, and the caller's fetcher runs only when
 * no copy loads.
 */
package jetbrains.youtrack.mailbox.service

import java.util.Properties

import javax.mail.Message
import javax.mail.Session
import javax.mail.internet.MimeMessage

import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.mailbox.mailboxContext
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

class SeenMessageCache(val mailbox: XdMailbox) {

    fun loadCachedOrFetch(messageId: String, fetcher: () -> Message?): Message? {
        return transactionalReadonly {
            val messageFromMailbox = mailbox.findSeenMessage(messageId)
            if (messageFromMailbox == null) {
                // The message may already have been seen through another mailbox
                val messageFromOthers = XdSeenMessage.all().filter { it.id eq messageId }.firstOrNull()
                messageFromOthers?.let {
                    loadCached(messageFromOthers)
                } ?: fetcher()
            } else {
                // Only a retry status allows reprocessing; a missing status counts as no retry, so
                // the message is skipped with null.
                if (messageFromMailbox.status?.retry == true) {
                    loadCached(messageFromMailbox) ?: fetcher()
                } else {
                    logger.debug("${mailboxContext.debugString}[Message] [$messageId] -X already fetched, refetching is prohibited")
                    null
                }
            }
        }
    }

    private fun loadCached(seenMessage: XdSeenMessage) : MimeMessage? {
        // Returns null when no source text is stored; parse errors are logged and also give null,
        // so callers fall back to the fetcher.
        return try {
            seenMessage.sourceEmail?.let {
                MimeMessage(Session.getDefaultInstance(Properties()), seenMessage.sourceEmail!!.byteInputStream())
            }
        } catch (e: Exception) {
            logger.warn("Can't load cached message ${seenMessage.id} from ${seenMessage.xdId}", e)
            null
        }
    }

    companion object : KLogging()
}
