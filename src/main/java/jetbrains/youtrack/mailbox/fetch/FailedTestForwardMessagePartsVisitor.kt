/*
 * Inspects the parts of a returned message for a forwarding test. visitRFC822 keeps the embedded
 * message whose test header equals testMessageHeader. visitDeliveryStatus sets messageIdInDSN from
 * the report's X-Original-Message-ID. Because reset does nothing, state carries over between
 * walks.
 */
package jetbrains.youtrack.mailbox.fetch

import com.sun.mail.dsn.DeliveryStatus
import jetbrains.youtrack.mailbox.persistence.jobs.XdCheckMailboxForwardingJob

import javax.mail.Part

internal class FailedTestForwardMessagePartsVisitor(
    private val testMessageHeader: String,
    private val testMessageID: String?
) : MessagePartsVisitor {
    var message: Part? = null
    var messageIdInDSN = false
    override fun reset() {}
    override fun visitRFC822(message: Part) {
        val header = message.getHeader(XdCheckMailboxForwardingJob.FORWARD_TEST_HEADER_NAME)?.firstOrNull()
        if (header == testMessageHeader) {
            this.message = message
        }
    }

    override fun visitDeliveryStatus(part: DeliveryStatus) {
        val originalMessageId = part.messageDSN.getHeader("X-Original-Message-ID")?.firstOrNull()
        // Each report overwrites the flag, so the last report visited decides it; a null
        // testMessageID matches a missing header.
        messageIdInDSN = originalMessageId == testMessageID
    }
}
