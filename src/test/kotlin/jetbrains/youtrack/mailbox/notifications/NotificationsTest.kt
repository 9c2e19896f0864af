/*
 * Drives whole fetch runs against a GreenMail server, then reads back the notices and
 * confirmations the host sends. Each test first calls mailbox, which sets up a GreenMail account,
 * a maintainer user, a project, a mailbox and one rule through the REST API. Next, send puts a raw
 * message into that account over SMTP, and fetch runs the mailbox once. mailsTo then filters every
 * message GreenMail received by exact recipient. The id of the rule made by the last mailbox call
 * is kept in the rule field, so a test that changes the rule directly reads it after that call.
 * Logins and addresses carry a per-test name, so tests sharing the server do not read each other's
 * mail.
 */
package jetbrains.youtrack.mailbox.notifications

import com.icegreen.greenmail.util.GreenMailUtil
import jetbrains.charisma.service.mailboxNotificationsEnabled
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.mailbox.TestHost
import jetbrains.youtrack.mailbox.TestHost.fetch
import jetbrains.youtrack.mailbox.TestHost.smtp
import jetbrains.youtrack.mailbox.TestHost.post
import jetbrains.youtrack.mailbox.TestHost.idIn
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import kotlinx.dnq.util.findById
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.util.UUID
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

/** Notices to rule maintainers and confirmations to reporters, read back from GreenMail. */
@Timeout(90)
class NotificationsTest {

    @Test
    fun `an unknown sender under a find-user policy brings the maintainer a notice`() {
        val mailbox = mailbox("NBU")
        // The read-only flag is global, so it is set only around the send and fetch. The finally
        // block turns it off again even if either call throws.
        ringConfig.isReadOnly = true
        try {
            send("nbu", "Who am I", from = "stranger.nbu@example.com", id = "<who.nbu@example.com>")
            fetch(mailbox)
        } finally {
            ringConfig.isReadOnly = false
        }
        // single() also asserts that the maintainer got exactly one notice.
        val notice = mailsTo("maintainer.nbu@localhost").single()
        assertEquals("[YouTrack] A message from stranger.nbu@example.com was not processed", notice.subject)
        // The notice answers the unprocessed message by carrying its Message-ID in In-Reply-To.
        assertEquals("<who.nbu@example.com>", notice.getHeader("In-Reply-To")[0])
        val body = GreenMailUtil.getBody(notice)
        assertTrue(body.startsWith("Hello Maintainer NBU,") && body.contains("(mailbox IMAP://nbu@localhost:") && body.contains("in project NBU.") &&
                body.contains("You receive this message because you maintain a mail rule"), body)
    }

    @Test
    fun `a sender who may not create an issue or a comment brings the maintainer notices`() {
        // Reuses the guest user if it exists and creates it otherwise, keeping its id for the
        // rule's policy.
        val guest = transactional { (XdUser.findUser(XdUser.GUEST_LOGIN) ?: XdUser.new { login = XdUser.GUEST_LOGIN }).xdId }
        // The fragment starts with a comma because mailbox appends it after "fetchOldEmails":true.
        // Every message under this rule is attributed to the guest user.
        val mailbox = mailbox("NPERM", rule = ""","policy":{"presentation":"ALWAYS_PREDEFINED","user":{"id":"$guest"}}""")
        send("nperm", "A new one")
        fetch(mailbox)
        // The issue is created directly as root in the rule's project, so the reply below names an
        // existing id.
        val issue = transactional { XdIssue.new(XdUser.findUser("root")!!, XdMailboxRule.findById(rule).project, false) { it.summary = "Open" }.idReadable }
        send("nperm", "Re: [$issue] Open")
        fetch(mailbox)
        // a reply that may not be a comment is tried as a new issue
        val notices = mailsTo("maintainer.nperm@localhost")
        // There are three notices, in order. The new message is refused as an issue. The reply is
        // refused as a comment. Then the same reply, tried as a new issue, is refused again.
        assertEquals(listOf("A message from ann@example.com was not processed", "A message was not added as a comment to $issue",
                "A message from ann@example.com was not processed").map { "[YouTrack] $it" }, notices.map { it.subject })
        assertTrue(GreenMailUtil.getBody(notices[0]).contains("the sender may not create issues in project NPERM."))
        assertTrue(GreenMailUtil.getBody(notices[1]).contains("the sender may not comment on it."))
    }

    @Test
    fun `a failing command brings the maintainer a notice`() {
        // An unknown command word makes the command step fail after the message has been read.
        val mailbox = mailbox("NCMD", rule = ""","newIssueCommand":"frobnicate"""")
        send("ncmd", "Needs command")
        fetch(mailbox)
        val notice = mailsTo("maintainer.ncmd@localhost").single()
        assertEquals("[YouTrack] The command in a message from ann@example.com failed", notice.subject)
        // The body comes back with CRLF line ends, so the command text follows "could not be
        // applied:" after \r\n.
        assertTrue(GreenMailUtil.getBody(notice).contains("could not be applied:\r\nfrobnicate"), GreenMailUtil.getBody(notice))
    }

    @Test
    fun `an issue and a comment from e-mail bring the reporter confirmations, unless his profile turns them off`() {
        val mailbox = mailbox("NCONF")
        // The first message creates NCONF-1 for a sender with no account. The second names that
        // message's Message-ID in In-Reply-To, and the assertions below show it became a comment.
        send("nconf", "Printer broken", from = "Ann Conf <ann.nconf@example.com>", id = "<printer.nconf@example.com>")
        fetch(mailbox)
        send("nconf", "Re: Printer broken", from = "ann.nconf@example.com", body = "Still broken", headers = "In-Reply-To: <printer.nconf@example.com>\r\n")
        // A user whose profile turns mailbox notifications off, with a verified e-mail matching
        // the sender of the third message.
        transactional { XdUser.new { login = "quiet.nconf"; email = "quiet.nconf@example.com"; emailVerified = true; mailboxNotificationsEnabled = false } }
        send("nconf", "Quiet one", from = "quiet.nconf@example.com")
        fetch(mailbox)

        // Exactly two confirmations arrive, issue first and comment second. The comment's mail
        // reuses the issue's subject line.
        val (issue, comment) = mailsTo("ann.nconf@example.com").also { assertEquals(2, it.size) }
        assertEquals(listOf("[YouTrack] NCONF-1 Printer broken", "[YouTrack] NCONF-1 Printer broken"), listOf(issue.subject, comment.subject))
        val issueBody = GreenMailUtil.getBody(issue)
        // The greeting uses the display name from From, and the mail shows the login and password
        // of the account made for the sender.
        assertTrue(issueBody.startsWith("Hello Ann Conf,") && issueBody.contains("issue NCONF-1 \"Printer broken\" was created") &&
                issueBody.contains("login ann.nconf, password ") && issueBody.contains("Subject: Printer broken"), issueBody)
        assertTrue(GreenMailUtil.getBody(comment).contains("added as a comment to issue NCONF-1") && GreenMailUtil.getBody(comment).contains("Still broken"))
        assertEquals("<printer.nconf@example.com>", issue.getHeader("In-Reply-To")[0])
        // The user with notifications off gets no mail at all, although his message was fetched.
        assertEquals(listOf<MimeMessage>(), mailsTo("quiet.nconf@example.com"))
    }

    @Test
    fun `a ticket from e-mail in a helpdesk project brings the reporter a confirmation that replies to the rule's address`() {
        val mailbox = mailbox("NHD", rule = ""","replyTo":"support.nhd@localhost"""")
        // The project becomes a helpdesk project only after mailbox has created the rule, reached
        // through the rule field.
        transactional { XdMailboxRule.findById(rule).project.type = XdProjectType.HELPDESK }
        send("nhd", "Cannot log in", from = "Dan <dan.nhd@example.com>")
        fetch(mailbox)
        val confirmation = mailsTo("dan.nhd@example.com").single()
        // The helpdesk confirmation has the ticket's bare subject, without the prefix the other
        // mails carry. Its Reply-To is the rule's replyTo address.
        assertEquals("Cannot log in", confirmation.subject)
        assertEquals("support.nhd@localhost", confirmation.getHeader("Reply-To")[0])
    }

    @Test
    fun `a failed workflow and a deprecated Office 365 mailbox bring the maintainer notices`() {
        mailbox("NWF")
        transactional {
            val rule = XdMailboxRule.findById(rule)
            // Both notices are sent by calling the service directly, with no fetch involved.
            mailboxSystemNotificationService.notifyBadWorkflow(rule, IllegalStateException("Priority is required"))
            mailboxSystemNotificationService.notifyDeprecatedOffice365MailboxMaintainer(rule)
        }
        // These mails arrive asynchronously. The loop checks up to 50 times, sleeping 100 ms when
        // fewer than two have come, so it waits about five seconds at most.
        repeat(50) { if (mailsTo("maintainer.nwf@localhost").size < 2) Thread.sleep(100) }
        // Sorting by subject fixes the order. "A workflow" sorts before "Action" because a space
        // sorts before "c".
        val (workflow, office) = mailsTo("maintainer.nwf@localhost").sortedBy { it.subject }
        assertEquals("[YouTrack] A workflow failed on a message from a mailbox", workflow.subject)
        assertTrue(GreenMailUtil.getBody(workflow).contains("(mailbox IMAP://nwf@localhost:") && GreenMailUtil.getBody(workflow).contains("Priority is required"))
        assertEquals("[YouTrack] Action required: update your Microsoft Exchange Online mailbox", office.subject)
    }

    /**
     * A message matches when any recipient's string form equals the address exactly, so a
     * recipient written with a display name would not match.
     */
    private fun mailsTo(address: String) = TestHost.mail.receivedMessages.filter { it.allRecipients.any { a -> a.toString() == address } }

    /**
     * Set by each mailbox call. Because it is lateinit, reading it before the first call throws.
     */
    private lateinit var rule: String

    /** A GreenMail user, a maintainer `maintainer.<name>@localhost`, a project and a mailbox of [name] with one rule over REST. */
    private fun mailbox(name: String, rule: String = ""): String {
        // The lowercased name serves as the GreenMail login, as the local part of the account and
        // maintainer addresses, and as the mailbox login.
        val login = name.lowercase()
        TestHost.mail.setUser("$login@localhost", login, "pwd")
        // idIn reads the id from each POST answer, and the later posts link to those ids.
        val maintainer = idIn(post("admin/users", """{"login":"maintainer.$login","fullName":"Maintainer $name","email":"maintainer.$login@localhost"}"""))
        val mailbox = idIn(post("admin/integrations/mailbox/mailboxes",
            """{"login":"$login","password":"pwd","host":"localhost","port":${TestHost.mail.imap.port},"protocol":{"name":"IMAP"}}"""))
        val project = idIn(post("admin/projects", """{"name":"$name","shortName":"$name"}"""))
        // The extra rule fragment is appended right after "fetchOldEmails":true, so it must be
        // empty or start with a comma.
        this.rule = idIn(post("admin/integrations/mailbox/rules",
            """{"name":"$name","mailbox":{"id":"$mailbox"},"project":{"id":"$project"},"maintainer":{"id":"$maintainer"},"fetchOldEmails":true$rule}"""))
        // Returns the mailbox id for fetch; the rule id goes into the field instead.
        return mailbox
    }

    /**
     * The default Message-ID is a random UUID, so each message is new to the mailbox unless a test
     * passes its own id.
     */
    private fun send(login: String, subject: String, from: String = "Ann <ann@example.com>", id: String = "<${UUID.randomUUID()}@example.com>",
                     headers: String = "", body: String = "Text of $subject") = smtp.getTransport("smtp").use {
        it.connect()
        // The headers end at the empty line before the body, so extra headers must each end in
        // \r\n to stay among them. Delivery goes only to the local account given in the recipients
        // array.
        it.sendMessage(MimeMessage(smtp, "From: $from\r\nTo: $login@localhost\r\nSubject: $subject\r\nMessage-ID: $id\r\n$headers\r\n$body\r\n".byteInputStream()),
            arrayOf(InternetAddress("$login@localhost")))
    }
}
