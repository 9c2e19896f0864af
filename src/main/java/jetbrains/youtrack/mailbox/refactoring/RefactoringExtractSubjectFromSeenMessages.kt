/*
 * Fills in the subject of each stored seen message by parsing its saved raw email source as a MIME
 * message and decoding the subject through SubjectParser. Messages are visited in batches, and
 * those without saved source are left as they are. A failure on one message is logged, and the
 * loop goes on to the rest.
 */
package jetbrains.youtrack.mailbox.refactoring

import java.io.ByteArrayInputStream
import java.util.Properties
import javax.mail.Session
import javax.mail.internet.MimeMessage
import jetbrains.youtrack.mailbox.fetch.SubjectParser
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import mu.KLogging

class RefactoringExtractSubjectFromSeenMessages : XdRefactoring() {
    override fun apply() {
        // A default session with empty properties is enough because it is only used to parse
        // messages, never to connect.
        val session = Session.getDefaultInstance(Properties())

        XdSeenMessage.all().processInBatches { message ->
            try {
                message.sourceEmail?.let {
                    // String.toByteArray() encodes as UTF-8 before MimeMessage parses the headers
                    // back out of the bytes.
                    val mimeMessage = MimeMessage(session, ByteArrayInputStream(it.toByteArray()))
                    message.subject = SubjectParser.decodeSubject(mimeMessage)
                }
            } catch (e: Exception) {
                // Any exception is caught per message, so bad source on one message cannot abort
                // the batch.
                logger.warn("Failed to extract message subject", e)
            }
        }

        markApplied()
    }

    companion object : KLogging()
}
