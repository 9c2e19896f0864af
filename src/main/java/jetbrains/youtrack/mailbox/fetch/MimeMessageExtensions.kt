/*
 * Extension functions on JavaMail messages that obtain an identifier for a message and walk its
 * MIME tree. getMessageId reads the Message-ID header, or builds a substitute from sender, date
 * and subject hash. traverseParts drives a MessagePartsVisitor over the parts depth-first using an
 * explicit stack, dispatching on MIME type. If the server's BODYSTRUCTURE cannot be loaded, the
 * visitor is reset and the walk is repeated once on a full copy of the message.
 */
package jetbrains.youtrack.mailbox.fetch

import com.sun.mail.dsn.DeliveryStatus
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Stack
import javax.mail.FolderClosedException
import javax.mail.Message
import javax.mail.MessageRemovedException
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.internet.MimeMessage
import javax.mail.internet.ParseException
import jetbrains.youtrack.mailbox.service.FromParser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.NamedKLogging

fun Message.getMessageId(): String? {
    var result: String? = null
    try {
        val ids = getHeader("Message-ID")
        // Only the first header value is used, with surrounding angle brackets stripped; a missing
        // or empty value falls back to a generated id.
        result = if (ids.isNullOrEmpty() || ids[0].isNullOrEmpty()) generateMessageId() else ids[0].trim('<', '>')
    } catch (fce: FolderClosedException) {
        // Rethrown before the broader MessagingException handler; other messaging failures are
        // logged and leave the result null.
        throw fce
    } catch (mre: MessageRemovedException) {
        NamedKLogging("jetbrains.youtrack.mailbox.fetch").logger.warn("Can't get Message-ID, message was removed")
    } catch (e: MessagingException) {
        NamedKLogging("jetbrains.youtrack.mailbox.fetch").logger.warn("Can't get Message-ID", e)
    }
    return result
}

val Message.messageId: String?
    @JvmName("messageIdOf") get() = getMessageId()

private fun Message.generateMessageId(): String {
    val dateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm")
    // If the sender cannot be parsed, the id is built with an empty sender.
    val from = try { (ServiceLocator.getBean("fromParser") as FromParser).parse(this).fromEmail } catch (e: MessagingException) { "" }
    val date = (sentDate ?: receivedDate)?.let { dateFormat.format(it) }
    val subjectHash = subject?.hashCode()
    // Spaces, including the one inside the formatted date, become underscores; a missing date or
    // subject appears as the text "null".
    return "$from $date $subjectHash".replace(" ", "_")
}

fun Message.traverseParts(visitor: MessagePartsVisitor, fallback: Boolean = true) {
    val logger = NamedKLogging(visitor::class.java.name).logger
    logger.debug("Traverse message ${getMessageId()}, visitor: ${visitor::class.java.simpleName}")
    // Children are pushed in reverse, so the first child is popped first and parts are visited in
    // document order.
    val stack = Stack<Part>()
    stack.add(this)
    while (!stack.isEmpty()) {
        val part = stack.pop()
        try {
            when {
                part.isMimeType("text/*") -> when {
                    // An attachment disposition wins over the subtype; text subtypes other than
                    // html and plain are also reported as attachments.
                    Part.ATTACHMENT.equals(part.disposition, true) -> visitor.visitAttachment(part)
                    part.isMimeType("text/html") -> visitor.visitHtmlText(part)
                    part.isMimeType("text/plain") -> visitor.visitPlainText(part)
                    else -> visitor.visitAttachment(part)
                }
                part.isMimeType("multipart/*") -> {
                    val multipart = part.content as Multipart
                    if (part.isMimeType("multipart/alternative")) {
                        // If any alternative is marked as an attachment, only that one is
                        // traversed; otherwise every alternative is pushed, wrapped.
                        val attachment = multipart.getAttachment()
                        if (attachment == null) {
                            multipart.forEachReversed { stack.add(AlternativeSubpart(it)) }
                        } else {
                            stack.add(AlternativeSubpart(attachment))
                        }
                    } else {
                        multipart.forEachReversed { stack.add(it) }
                    }
                }
                part.isMimeType("message/rfc822") -> {
                    // The nested message is reported before its own parts, since those are only
                    // popped on later iterations.
                    stack.add(part.content as Part)
                    visitor.visitRFC822(part.content as Part)
                }
                part.isMimeType("message/delivery-status") -> visitor.visitDeliveryStatus(DeliveryStatus(part.inputStream))
                else -> visitor.visitAttachment(part)
            }
        } catch (e: IOException) {
            // A corrupted part is skipped while the rest of the walk continues.
            logger.warn("Ignored corrupted message part", e)
        } catch (e: ParseException) {
            logger.warn("Ignored corrupted message part", e)
        } catch (e: MessagingException) {
            val message = e.message ?: ""
            if (message.contains("Unable to load BODYSTRUCTURE") && fallback) {
                logger.warn("Mailformed BODYSTRUCTURE response received, refetching the message")
                // Reset discards what the visitor gathered on the first attempt; passing false
                // stops a second retry.
                visitor.reset()
                // copying the message loads its full content instead of relying on the server's BODYSTRUCTURE
                MimeMessage(this as MimeMessage).traverseParts(visitor, false)
                return
            } else {
                throw e
            }
        }
    }
}

private fun Multipart.forEachReversed(closure: (Part) -> Unit) {
    for (i in count - 1 downTo 0) {
        closure(getBodyPart(i))
    }
}

private fun Multipart.getAttachment(): Part? {
    // Scans from the end, so the last part with an attachment disposition is returned, or null if
    // none has one.
    for (i in count - 1 downTo 0) {
        val subPart = this.getBodyPart(i)
        if (Part.ATTACHMENT.equals(subPart.disposition, true)) {
            return subPart
        }
    }
    return null
}
