/*
 * Checks the pieces that read a fetched e-mail, each called directly with no server running.
 * SubjectParser finds an issue id in a subject and strips reply prefixes. QuoteFilter splits a
 * text body into the answer and the quoted rest, and HtmlMatcher cuts the HTML body where the
 * plain answer ends. FetchedMessage reads the reply address, both bodies and the attachments from
 * a MimeMessage. Only the attachment check needs a transaction; the others work on strings or on
 * in-memory messages built over a Session with empty Properties.
 */
package jetbrains.youtrack.mailbox.fetch

import jetbrains.youtrack.core.transactional
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Properties
import javax.activation.DataHandler
import javax.mail.MessagingException
import javax.mail.Part
import javax.mail.Session
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.util.ByteArrayDataSource

class MailReadingTest {

    @Test
    fun `subject issue id is found only as a whole word`() {
        // The key "prj" still finds "PRJ-12", so the key is matched without regard to case, and
        // the result keeps the subject's own casing.
        assertEquals("PRJ-12", SubjectParser.getSubjectIssueId("prj", "Re: [PRJ-12] Broken build"))
        // "XPRJ-3" is passed over because the key must begin a word, so the first match is the
        // later "PRJ-7".
        assertEquals("PRJ-7", SubjectParser.getSubjectIssueId("PRJ", "XPRJ-3 and PRJ-7"))
        // A letter right after the number, or a number part that is not a number, gives no id. A
        // null project key gives null rather than an exception.
        assertNull(SubjectParser.getSubjectIssueId("PRJ", "PRJ-12a is not an id"))
        assertNull(SubjectParser.getSubjectIssueId("PRJ", "PRJ-x"))
        assertNull(SubjectParser.getSubjectIssueId(null, "PRJ-1"))
    }

    @Test
    fun `subject is stripped of reply prefixes and, when asked, of bracket contents`() {
        // Without bracket stripping, only the leading "Re:" and "Fwd[2]:" prefixes go, and
        // "[build]" stays in the subject.
        assertEquals("Broken [build]", SubjectParser.stripSubject("Re: Fwd[2]: Broken [build]", false))
        // With stripping, the nested "[a [nested] b]" goes as one unit. The spaces on both sides
        // of it remain, so the result has a double space.
        assertEquals("Broken  now", SubjectParser.stripSubject("RE: Broken [a [nested] b] now", true))
        assertEquals("A B", SubjectParser.stripSubject("A[tag] B", true))
        // In the unbalanced "[a[b]", only the closed inner "[b]" is removed and the open "[a"
        // stays.
        assertEquals("x [a", SubjectParser.stripSubject("x [a[b]", true))
    }

    @Test
    fun `quoted reply below the answer is cut off`() {
        // The blank line before the "wrote:" header goes into neither part. The body ends with a
        // single newline, and the quote starts at the header.
        val text = "Thanks, fixed.\n\nOn Mon, John <john@example.com> wrote:\n> It is broken\n> badly\n"
        val (body, quote) = QuoteFilter().filter(text, "john@example.com")
        assertEquals("Thanks, fixed.\n", body)
        assertEquals("On Mon, John <john@example.com> wrote:\n> It is broken\n> badly\n", quote)
    }

    @Test
    fun `text is cut at the email delimiter`() {
        val text = "My answer\n--- reply above this line ---\nOld notification\n"
        // Passing true and the delimiter text makes the filter cut at that line. The delimiter
        // line itself goes to the quote, not the body.
        val (body, quote) = QuoteFilter(true, "--- reply above this line ---").filter(text, "john@example.com")
        assertEquals("My answer\n", body)
        assertEquals("--- reply above this line ---\nOld notification\n", quote)
    }

    @Test
    fun `text without a quote is kept whole`() {
        val text = "Just a message\nwith two lines"
        // An empty second string, not null, means nothing was cut. A blank line followed by
        // ordinary text is not taken for a quote header.
        assertEquals(text to "", QuoteFilter().filter(text, "john@example.com"))
        val steps = "Still broken.\n\nTo reproduce:\nclick the button\n"
        assertEquals(steps to "", QuoteFilter().filter(steps, "john@example.com"))
    }

    @Test
    fun `reply-to falls back to the sender, a message without either is refused as a mailing error`() {
        val message = MimeMessage(Session.getInstance(Properties())).apply { setFrom("ann@example.com"); setText("Hi") }
        // The message has only a From header, so replyTo falls back to the sender.
        assertEquals("ann@example.com", FetchedMessage(message, "id-2", true).replyTo)
        message.removeHeader("From")
        // With neither From nor Reply-To present, reading replyTo throws MessagingException
        // instead of returning null.
        assertThrows(MessagingException::class.java) { FetchedMessage(message, "id-3", true).replyTo }
    }

    @Test
    fun `html is split where its plain text counterpart ends`() {
        // The plain text "Fixed it" is found inside the HTML. The blockquote after it becomes the
        // quote, and the body keeps the enclosing div, closed again.
        val (body, quote) = HtmlMatcher.match("Fixed it", "<div><p>Fixed it</p><blockquote>old text</blockquote></div>")
        assertEquals("<div><p>Fixed it</p></div>", body)
        assertEquals("<blockquote>old text</blockquote>", quote)
    }

    @Test
    fun `body and attachments are taken from a multipart message`() {
        val message = multipartMessage()
        val fetched = FetchedMessage(message, "id-1", true)

        // true selects the text/plain alternative and false the text/html one; both come from the
        // nested alternative part.
        assertEquals("Hello plain", fetched.getBody(true))
        assertEquals("<p>Hello <b>html</b></p>", fetched.getBody(false))

        // The set passed in holds names already taken. So "report.pdf" comes back as
        // "report1.pdf", while originalName keeps the name from the message.
        transactional {
            val attachments = fetched.getAttachments(setOf("report.pdf")).attachments
            // The inline part counts as an attachment too, in message order, and the angle
            // brackets around its Content-ID are dropped.
            assertEquals(listOf("report1.pdf", "logo.png"), attachments.map { it.nameAndExtension })
            assertEquals(listOf("application/pdf", "image/png"), attachments.map { it.mimeType })
            assertEquals("logo@example", attachments[1].contentId)
            assertEquals("report.pdf", attachments[0].originalName)
            assertTrue(attachments[0].content.contentEquals(byteArrayOf(1, 2, 3)))
        }
    }

    /**
     * Builds a multipart/mixed message holding a multipart/alternative (plain and HTML), a PDF
     * attachment and an inline PNG with a Content-ID. saveChanges writes the MIME headers before
     * the message is read back.
     */
    private fun multipartMessage(): MimeMessage {
        val alternative = MimeMultipart("alternative").apply {
            addBodyPart(MimeBodyPart().apply { setText("Hello plain", "UTF-8") })
            addBodyPart(MimeBodyPart().apply { setContent("<p>Hello <b>html</b></p>", "text/html; charset=UTF-8") })
        }
        val mixed = MimeMultipart("mixed").apply {
            addBodyPart(MimeBodyPart().apply { setContent(alternative) })
            addBodyPart(MimeBodyPart().apply {
                dataHandler = DataHandler(ByteArrayDataSource(byteArrayOf(1, 2, 3), "application/pdf"))
                fileName = "report.pdf"
                disposition = Part.ATTACHMENT
            })
            addBodyPart(MimeBodyPart().apply {
                dataHandler = DataHandler(ByteArrayDataSource(byteArrayOf(4, 5), "image/png"))
                fileName = "logo.png"
                disposition = Part.INLINE
                contentID = "<logo@example>"
            })
        }
        return MimeMessage(Session.getInstance(Properties())).apply {
            subject = "Hello"
            setContent(mixed)
            saveChanges()
        }
    }
}
