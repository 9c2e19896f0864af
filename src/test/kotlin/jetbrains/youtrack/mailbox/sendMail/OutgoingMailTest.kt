/*
 * Sends outgoing mail through the test host and GreenMail, covering three things: a workflow
 * sendMail reply threaded to the issue's source e-mail, the workflow mail limit with its notice to
 * an admin, and both outcomes of a rule's forwarding check. The helpers at the end create a
 * GreenMail user with a REST mailbox that reads it, and a project with a rule for that mailbox.
 * They also send raw RFC 822 text over SMTP, select received mail by To address, and poll a
 * forwarding check until its status leaves the AWAITING states. Each test uses its own logins and
 * addresses, so it picks only its own mail from GreenMail's received messages. The class timeout
 * bounds the polling loops, which have no deadline of their own.
 */
package jetbrains.youtrack.mailbox.sendMail

import com.icegreen.greenmail.util.GreenMailUtil
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.mailbox.TestHost
import jetbrains.youtrack.mailbox.TestHost.call
import jetbrains.youtrack.mailbox.TestHost.emails
import jetbrains.youtrack.mailbox.TestHost.fetch
import jetbrains.youtrack.mailbox.TestHost.smtp
import jetbrains.youtrack.mailbox.TestHost.get
import jetbrains.youtrack.mailbox.TestHost.post
import jetbrains.youtrack.mailbox.TestHost.idIn
import jetbrains.youtrack.mailbox.plugin.sendMail
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.net.ServerSocket
import javax.mail.Message
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

/** Workflow mail (`issue.sendMail`) threads, counts against the limit, and the forwarding check of a rule. */
@Timeout(120)
class OutgoingMailTest {

    @Test
    fun `a workflow mail about an issue from e-mail is threaded, and its reply becomes a comment`() {
        // Sets up the GreenMail user wsend, a mailbox on it, and project WSEND with a rule; the
        // first mail fetched becomes issue WSEND-1.
        val mailbox = mailbox("wsend").also { rule("WSEND", it) }
        send("wsend@localhost", mail("Need help", id = "<first.wsend@example.com>"))
        fetch(mailbox)
        // The HTML body is expected to arrive as plain text: paragraphs and br become line breaks,
        // &amp; becomes &, and the link is written as its text followed by its URL in brackets.
        transactional { issueByIdProvider.getIssueById("WSEND-1")!!.sendMail("ann.wsend@example.com", "We are on it",
            """<p>Hello Ann,</p><p>first &amp; one<br>second</p><p>See <a href="https://example.com/a">the article</a>.</p>""") }

        val sent = received("ann.wsend@example.com").single()
        // In-Reply-To carries the Message-ID of the mail the issue was created from.
        assertEquals("<first.wsend@example.com>", sent.getHeader("In-Reply-To")[0])
        // The first part of the multipart body is the text. CRLF is turned into LF so the
        // comparison does not depend on line endings.
        val text = ((sent.content as MimeMultipart).getBodyPart(0).content as String).replace("\r\n", "\n")
        assertEquals("--- Please enter your reply above this line ---\n\nHello Ann,\nfirst & one\nsecond\nSee the article (https://example.com/a).", text)
        // the reply quotes the mail below the project's delimiter
        send("wsend@localhost", mail("Re: We are on it", headers = "In-Reply-To: ${sent.messageID}\r\n", body = "Thanks\r\n\r\n$text"))
        fetch(mailbox)
        val comment = get("issues/WSEND-1")["comments"].single()["text"].asText()
        // The comment starts with the sent mail's subject as a heading, then the reply text; what
        // follows is placed under a summary element.
        assertTrue(comment.startsWith("## We are on it\nThanks\n<summary>"), comment)
    }

    @Test
    fun `over the limit a workflow mail is dropped and an admin is told once, until the counter restarts`() {
        // An admin with a GreenMail address, who is expected to receive the limit notice.
        transactional { XdUser.new { login = "wlimadmin"; email = "admin.wlim@localhost"; admin = true } }
        val controller = TestHost.host.context.getBean(SendingEmailControllerImpl::class.java)
        // Every mail carries X-Workflow: wlim, which is checked on the received copies below.
        val headers = UnregisteredUserNotificationUtils.getSendMailHeaderContainer().apply { put("X-Workflow", "wlim") }
        fun exported(subject: String) = transactional {
            UnregisteredUserNotificationUtils.sendMailExported(null, "ann.wlim@example.com", null, null, subject, "Text", null, headers)
        }
        // With a limit of one, Mail 1 is sent and Mail 2 and Mail 3 are dropped.
        @Suppress("DEPRECATION") controller.setMailLimit(1)
        try {
            (1..3).forEach { exported("Mail $it") }
            // Restarts the counter, so the next mail counts from zero again and is sent.
            controller.resetNextCounterRestart()
            exported("Next day")
        } finally {
            // The limit is set back to 0 in finally, whatever happened above.
            @Suppress("DEPRECATION") controller.setMailLimit(0)
        }
        assertEquals(listOf("Mail 1", "Next day"), received("ann.wlim@example.com").map { it.subject })
        assertEquals(listOf("wlim"), received("ann.wlim@example.com").map { it.getHeader("X-Workflow")[0] }.distinct())
        // The admin receives exactly one notice for the two dropped mails.
        val notice = received("admin.wlim@localhost").single()
        assertEquals("[YouTrack] Workflow message limit exceeded", notice.subject)
        // The body serves as the failure message, so a missing (1) shows what was actually sent.
        assertTrue(GreenMailUtil.getBody(notice).contains("(1)"), GreenMailUtil.getBody(notice))
    }

    @Test
    fun `a forwarding check ends successful when the test mail is forwarded to the mailbox`() {
        TestHost.mail.setUser("wfwd@localhost", "wfwd", "pwd")
        val mailbox = mailbox("wfwdbox")
        val rule = rule("WFWD", mailbox, ""","to":"wfwd@localhost"""")
        post("admin/userJobs", """{"${'$'}type":"CheckMailboxForwardingJob","mailrule":{"id":"$rule"}}""")
        // Waits for the test mail sent to the rule's to address; the class timeout ends the test
        // if it never arrives.
        while (received("wfwd@localhost").isEmpty()) Thread.sleep(100)
        // the mail provider forwards what reaches wfwd@localhost to the mailbox
        val test = received("wfwd@localhost").single().also { it.setHeader("X-Forwarded-To", "wfwdbox@localhost") }
        // Sends the test mail, with the added header, to the mailbox's own address, as the
        // forwarding would.
        smtp.getTransport("smtp").use { it.connect(); it.sendMessage(test, arrayOf(InternetAddress("wfwdbox@localhost"))) }

        assertEquals("SUCCESS", waitForStatus(rule))
        TestHost.waitIdle(mailbox) // the fetch that set the status records the seen message after it
        assertEquals(listOf("FILTERED_FORWARDING_TEST"), emails(mailbox).map { it["status"]["name"].asText() })
    }

    @Test
    fun `a forwarding check on a mailbox that does not answer ends failed, and a second one meanwhile is refused`() {
        // A socket that is bound but never answers: the mailbox connects to it with 3-second
        // timeouts, so the check fails quickly.
        ServerSocket(0).use { silent ->
            val mailbox = idIn(post("admin/integrations/mailbox/mailboxes", """{"login":"wbroken","password":"pwd","host":"localhost",""" +
                    """"port":${silent.localPort},"protocol":{"name":"IMAP"},"socketTimeOut":3,"connectionTimeOut":3}"""))
            val rule = rule("WBROKEN", mailbox, ""","to":"wbroken.fwd@localhost"""")
            val check = """{"${'$'}type":"CheckMailboxForwardingJob","mailrule":{"id":"$rule"}}"""
            post("admin/userJobs", check)
            // Starting the same check again while the first one runs is refused with 400.
            assertEquals(400, call("POST", "admin/userJobs", check).status)
            assertEquals("CONNECTION_FAILED", waitForStatus(rule))
        }
    }

    /**
     * Selects mail whose To contains the address; a message with null recipients counts as having
     * none.
     */
    private fun received(to: String) =
        TestHost.mail.receivedMessages.filter { it.getRecipients(Message.RecipientType.TO).orEmpty().any { a -> a.toString() == to } }

    /** A GreenMail user and a mailbox over REST that reads it. */
    private fun mailbox(login: String): String {
        TestHost.mail.setUser("$login@localhost", login, "pwd")
        return idIn(post("admin/integrations/mailbox/mailboxes",
            """{"login":"$login","password":"pwd","host":"localhost","port":${TestHost.mail.imap.port},"protocol":{"name":"IMAP"}}"""))
    }

    /** A project of the name and a rule of the mailbox into it. */
    private fun rule(project: String, mailbox: String, rule: String = ""): String {
        val id = idIn(post("admin/projects", """{"name":"$project","shortName":"$project"}"""))
        return idIn(post("admin/integrations/mailbox/rules", """{"name":"$project","mailbox":{"id":"$mailbox"},"project":{"id":"$id"},"fetchOldEmails":true$rule}"""))
    }

    /** The end status of the rule's forwarding check. */
    private fun waitForStatus(rule: String): String {
        // Polls every 200 ms; the class timeout bounds the loop.
        while (true) {
            val status = get("admin/integrations/mailbox/rules/$rule?fields=checkConnectionJob(connectionStatus(name))")["checkConnectionJob"]["connectionStatus"]["name"].asText()
            // A status starting with AWAITING means the check is still running.
            if (!status.startsWith("AWAITING")) return status
            Thread.sleep(200)
        }
    }

    /**
     * Parses the text as a MIME message, sends it over SMTP to the given address, and closes the
     * transport afterwards.
     */
    private fun send(to: String, text: String) = smtp.getTransport("smtp").use {
        it.connect()
        it.sendMessage(MimeMessage(smtp, text.byteInputStream()), arrayOf(InternetAddress(to)))
    }

    /**
     * Uses a Message-ID made from nanoTime unless one is given. headers must end in CRLF; the
     * empty line after them starts the body.
     */
    private fun mail(subject: String, id: String = "<${System.nanoTime()}@example.com>", headers: String = "", body: String = "Text of $subject") =
        "From: Ann <ann@example.com>\r\nSubject: $subject\r\nMessage-ID: $id\r\n$headers\r\n$body\r\n"
}
