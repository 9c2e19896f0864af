/*
 * Replays stored messages whose status is REPROCESSING_SCHEDULED by re-parsing their saved source
 * text into MimeMessages. The query runs once, lazily, inside whichever transaction first touches
 * it. Every iterator() call shares that single underlying iterator, so a second iteration
 * continues where the first stopped instead of starting over.
 */
package jetbrains.youtrack.mailbox.source

import javax.mail.Session
import javax.mail.internet.MimeMessage
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage
import jetbrains.youtrack.mailbox.persistence.XdSeenMessageStatus
import java.util.Properties
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

class DatabaseEmailSource(val mailbox: XdMailbox) : EmailSource {
    private val messages: Iterator<XdSeenMessage> by lazy {
        mailbox.seenMessages.filter { seenMessage ->
            seenMessage.status eq XdSeenMessageStatus.REPROCESSING_SCHEDULED
        }.toList().iterator()
    }

    override fun iterator(): Iterator<MimeMessage>  = object : Iterator<MimeMessage> {
        override fun hasNext(): Boolean = transactionalReadonly {
            messages.hasNext()
        }

        override fun next(): MimeMessage = transactionalReadonly {
            val seenMessage = messages.next()
            val session = Session.getDefaultInstance(Properties())
            // sourceEmail must be present; a null value throws a NullPointerException here.
            MimeMessage(session, seenMessage.sourceEmail!!.byteInputStream())
        }
    }
}
