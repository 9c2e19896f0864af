/*
 * Threads outgoing issue mail onto the conversation stored for that issue. Each call generates a
 * fresh Message-ID and writes it into the caller's mutable header map. If a seen message exists
 * for the issue, the call also points In-Reply-To and References at it and links the new id back
 * to that record. The generated id is returned.
 */
package jetbrains.youtrack.mailbox.sendMail

import jetbrains.youtrack.api.notifications.ThreadingEmailController
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage
import jetbrains.youtrack.notifications.sending.messageIdUtils
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import org.springframework.stereotype.Service

@Service("threadingEmailController")
class ThreadingEmailControllerImpl : ThreadingEmailController {
    override fun includeInEmailThread(issue: XdIssue, headers: MutableMap<String, String>): String {
        val messageId = messageIdUtils.generateId()
        headers.put("Message-ID", messageId)
        // Only the first stored message for the issue is used. With none, the mail carries only
        // its Message-ID.
        val seenMessage = XdSeenMessage.query(XdSeenMessage::issue.eq(issue)).firstOrNull()
        if (seenMessage != null) {
            // The stored id is wrapped in angle brackets, the form message ids take in these
            // headers.
            headers.put("In-Reply-To", "<${seenMessage.id}>")
            headers.put("References", "<${seenMessage.id}>")
            seenMessage.addLinkedId(messageId)
        }
        return messageId
    }

}
