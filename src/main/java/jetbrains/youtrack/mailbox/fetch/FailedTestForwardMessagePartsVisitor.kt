package jetbrains.youtrack.mailbox.fetch

import com.sun.mail.dsn.DeliveryStatus

import javax.mail.Part

internal class FailedTestForwardMessagePartsVisitor(
    private val testMessageHeader: String,
    private val testMessageID: String?
) : MessagePartsVisitor {
    var message: Part? = null
    var messageIdInDSN = false
    override fun reset() {}
    override fun visitRFC822(message: Part) {
        val header = message.getHeader("X-YouTrack-Test-Forward-Email")?.firstOrNull()
        if (header == testMessageHeader) {
            this.message = message
        }
    }

    override fun visitDeliveryStatus(part: DeliveryStatus) {
        val originalMessageId = part.messageDSN.getHeader("X-Original-Message-ID")?.firstOrNull()
        messageIdInDSN = originalMessageId == testMessageID
    }
}
