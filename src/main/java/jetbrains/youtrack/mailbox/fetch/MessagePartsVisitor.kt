/*
 * Every visit callback defaults to a no-op, so implementers override only the part kinds they
 * need; reset alone must be implemented.
 */
package jetbrains.youtrack.mailbox.fetch

import com.sun.mail.dsn.DeliveryStatus

import javax.mail.Part

/**
 * Visitor of the message parts, see [traverseParts].
 */
interface MessagePartsVisitor {
    fun visitPlainText(part: Part) {}

    fun visitHtmlText(part: Part) {}

    fun visitAttachment(part: Part) {}

    fun visitRFC822(message: Part) {}

    fun visitDeliveryStatus(part: DeliveryStatus) {}

    fun reset()
}
