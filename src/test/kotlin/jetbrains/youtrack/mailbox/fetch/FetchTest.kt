/*
 * Runs end-to-end fetch scenarios against the one TestHost and GreenMail that every test shares.
 * Each test builds a GreenMail user, a project, a mailbox and its rules over REST, sends raw
 * message text over SMTP, calls fetch, and reads issues or the mailbox's seen messages back over
 * REST. Each scenario uses its own project short name and login, which keeps issue numbers and
 * inboxes apart. The rule field holds the id of the last rule made, so a test that edits a rule
 * edits that one.
 */
package jetbrains.youtrack.mailbox.fetch

import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.mailbox.TestHost
import jetbrains.youtrack.mailbox.TestHost.call
import jetbrains.youtrack.mailbox.TestHost.emails
import jetbrains.youtrack.mailbox.TestHost.fetch
import jetbrains.youtrack.mailbox.TestHost.smtp
import jetbrains.youtrack.mailbox.TestHost.waitIdle
import jetbrains.youtrack.mailbox.TestHost.get
import jetbrains.youtrack.mailbox.TestHost.post
import jetbrains.youtrack.mailbox.TestHost.idIn
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.util.UUID
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

/** Mail sent to GreenMail is fetched by the program (a manual start over REST, or the cron) into issues and comments. */
@Timeout(90)
class FetchTest {

    @Test
    fun `a new e-mail becomes an issue with its body, attachments, reporter and command`() {
        // Extra rule fields start with a comma because rule() splices them straight after
        // fetchOldEmails inside its JSON object.
        val mailbox = mailbox("MNEW", rule = ""","newIssueCommand":"tag mailed"""")
        send("mnew", mail("Printer is broken", from = "Ann New <ann.mnew@example.com>", body = related))
        fetch(mailbox)

        val issue = get("issues/MNEW-1")
        assertEquals("Printer is broken", issue["summary"].asText())
        // The img tag survives, but its cid:shot1 source is replaced by a reference to the
        // attachment name.
        assertEquals("""<p>See <img src="![](shot.png)"></p>""", issue["description"].asText())
        assertEquals(listOf("shot.png"), issue["attachments"].map { it["name"].asText() })
        assertEquals(listOf("mailed"), issue["tags"].map { it.asText() })
        assertEquals("ann.mnew@example.com", issue["reporter"]["email"].asText())
        assertEquals(mapOf("Printer is broken" to "ISSUE_CREATED MNEW-1"), statuses(mailbox))
    }

    @Test
    fun `replies by In-Reply-To and by the issue id in the subject become comments`() {
        // plainTextDescription is on, so the description asserted below is the text/plain part of
        // the first message, not its HTML form.
        val mailbox = mailbox("MRE", rule = ""","newCommentCommand":"tag replied","plainTextDescription":true""")
        // A fixed Message-ID lets the first reply point at this message through In-Reply-To.
        send("mre", mail("Broken", from = "Bob <bob.mre@example.com>", id = "<first.mre@example.com>", body = withLog("It is broken")))
        fetch(mailbox)
        send("mre", mail("Re: Broken", from = "Bob <bob.mre@example.com>", headers = "In-Reply-To: <first.mre@example.com>\r\n",
            body = withLog("Fixed now.\r\n\r\nOn Mon, Bob <bob.mre@example.com> wrote:\r\n> It is broken\r\n")))
        // This reply has no In-Reply-To and another sender, so only the [MRE-1] in its subject
        // ties it to the issue.
        send("mre", mail("Re: [MRE-1] more", from = "Carl <carl.mre@example.com>", body = "Plain answer"))
        fetch(mailbox)

        val issue = get("issues/MRE-1")
        assertEquals("It is broken", issue["description"].asText())
        val comments = issue["comments"].map { it["text"].asText() }
        // The first comment keeps the new text and puts the quoted original after a <summary> tag
        // instead of dropping it.
        assertTrue(comments[0].startsWith("Fixed now.\n<summary>") && comments[0].contains("> It is broken"), comments[0])
        // What the subject holds after Re: and [MRE-1] becomes a level-two heading above the body.
        assertEquals("## more\nPlain answer", comments[1])
        // Both the first message and the first reply carry log.txt, yet the issue lists it once.
        assertEquals(listOf("log.txt"), issue["attachments"].map { it["name"].asText() })
        assertEquals(listOf("replied"), issue["tags"].map { it.asText() })
        // statuses would not do here: two seen messages share the subject Broken once the reply's
        // Re: is gone, so the list is searched for the one that made a comment.
        val reply = emails(mailbox).first { it["subject"].asText() == "Broken" && it["status"]["name"].asText() == "COMMENT_CREATED" }
        assertTrue(reply["relatedIds"].asText().contains("first.mre@example.com"))
    }

    @Test
    fun `a message filtered by one rule reaches the next one by recipient, regex and spam`() {
        // Question fails the recipient check, Our Newsletter matches the subject pattern and Buy
        // pills ends up tagged spam; each falls through to the MFB rule, and only Order stays with
        // this one.
        val mailbox = mailbox("MFA", rule = ""","to":"sales@localhost","spamFilterMode":{"name":"BLOCK_TICKETS"},""" +
                """"filters":[{"${'$'}type":"SimplePatternMailFilter","patterns":"(?i)newsletter","scope":{"name":"SUBJECT"},"acceptMatched":true}]""")
        rule("MFB", mailbox)
        send("mfa", mail("Question", headers = "To: other@localhost\r\n"))
        send("mfa", mail("Our Newsletter", headers = "To: sales@localhost\r\n"))
        // Apart from its subject, only the X-YT-Quarantine header sets this message apart from
        // Order.
        send("mfa", mail("Buy pills", headers = "To: sales@localhost\r\nX-YT-Quarantine: yes\r\n"))
        send("mfa", mail("Order", headers = "To: sales@localhost\r\n"))
        fetch(mailbox)

        assertEquals(mapOf("Question" to "ISSUE_CREATED MFB-1", "Our Newsletter" to "ISSUE_CREATED MFB-2",
            "Buy pills" to "ISSUE_CREATED MFB-3", "Order" to "ISSUE_CREATED MFA-1"), statuses(mailbox))
        assertEquals(listOf("spam"), get("issues/MFB-3")["tags"].map { it.asText() })
    }

    @Test
    fun `mail sent before the rule was made is too old on POP3`() {
        // The rule JSON then holds fetchOldEmails twice, true and then false, and the test needs
        // the later value to win.
        val mailbox = mailbox("MOLD", "POP", TestHost.mail.pop3.port, rule = ""","fetchOldEmails":false""")
        // Only this message carries its own Date header, set earlier than the rule's creation;
        // Fresh has none.
        send("mold", mail("Ancient", headers = "Date: Mon, 01 Jan 2024 10:00:00 +0000\r\n"))
        send("mold", mail("Fresh"))
        fetch(mailbox)
        assertEquals(mapOf("Ancient" to "FILTERED_TOO_OLD", "Fresh" to "ISSUE_CREATED MOLD-1"), statuses(mailbox))
    }

    @Test
    fun `IMAPS and POP3S read over SSL`() {
        // Each case gets its own project, login and SSL port; a failure over IMAPS ends the test
        // before POPS runs.
        for ((name, protocol, port) in listOf(Triple("MIS", "IMAPS", TestHost.mail.imaps.port), Triple("MPS", "POPS", TestHost.mail.pop3s.port))) {
            val mailbox = mailbox(name, protocol, port)
            send(name.lowercase(), mail("Over $protocol"))
            fetch(mailbox)
            assertEquals(mapOf("Over $protocol" to "ISSUE_CREATED $name-1"), statuses(mailbox))
        }
    }

    @Test
    fun `auto-replies, YouTrack notifications and empty replies about an issue add no comment`() {
        val mailbox = mailbox("MAR")
        send("mar", mail("Help", id = "<first.mar@example.com>"))
        fetch(mailbox)
        // Auto-Submitted: auto-replied marks an automatic answer; the expected status ties it to
        // MAR-1 without a comment.
        send("mar", mail("Out of office", headers = "In-Reply-To: <first.mar@example.com>\r\nAuto-Submitted: auto-replied\r\n"))
        // X-YouTrack-Issue names MAR-1; the expected key shows the subject stored without its
        // [MAR-1] prefix.
        send("mar", mail("[MAR-1] Help: commented", headers = "X-YouTrack-Issue: MAR-1\r\n"))
        // Empty subject and body: this one ends as INVALID_EMAIL_FORMAT, with no issue linked.
        send("mar", mail("", headers = "In-Reply-To: <first.mar@example.com>\r\n", body = ""))
        fetch(mailbox)

        assertEquals(mapOf("Help" to "ISSUE_CREATED MAR-1", "" to "INVALID_EMAIL_FORMAT", "Out of office" to "AUTO_REPLY_ATTACHED MAR-1",
            "Help: commented" to "YOUTRACK_NOTIFICATION MAR-1"), statuses(mailbox))
        assertEquals(0, get("issues/MAR-1")["comments"].size())
    }

    @Test
    fun `banned, unresolved and guest authors are recorded and make nothing`() {
        // A banned account whose e-mail is the From address of the second message below.
        transactional { XdUser.new { login = "mban"; email = "mban@example.com"; emailVerified = true; banned = true } }
        // Reuses the guest account if it exists, else creates it, and keeps its id for the MGST
        // rule's policy.
        val guest = transactional { (XdUser.findUser(XdUser.GUEST_LOGIN) ?: XdUser.new { login = XdUser.GUEST_LOGIN }).xdId }
        val mailbox = mailbox("MBAN")
        send("mban", mail("Hello"))
        send("mban", mail("From banned", from = "mban@example.com"))
        fetch(mailbox)
        // While the configuration is read-only, a sender with no account must come out as
        // UNRESOLVED_USER; finally restores the flag even if sending or fetching throws, so later
        // tests are not left read-only.
        ringConfig.isReadOnly = true
        try {
            send("mban", mail("From unknown", from = "nobody.mban@example.com"))
            fetch(mailbox)
        } finally {
            ringConfig.isReadOnly = false
        }
        assertEquals(mapOf("Hello" to "ISSUE_CREATED MBAN-1", "From banned" to "BANNED_USER", "From unknown" to "UNRESOLVED_USER"), statuses(mailbox))

        // This rule always acts as the guest, and the message below comments on MBAN-1 in another
        // project; the stored subject loses Re: and [MBAN-1], leaving hello.
        val guestBox = mailbox("MGST", rule = ""","policy":{"presentation":"ALWAYS_PREDEFINED","user":{"id":"$guest"}}""")
        send("mgst", mail("Re: [MBAN-1] hello"))
        fetch(guestBox)
        assertEquals(mapOf("hello" to "NO_PERMISSIONS_USER"), statuses(guestBox))
    }

    @Test
    fun `the From policy finds the sender, else takes the default user, or always the predefined one`() {
        // Its e-mail matches the sender of the first message, so SENDER_OR_DEFAULT can find it.
        transactional { XdUser.new { login = "mknown"; email = "known.mpol@example.com"; emailVerified = true } }
        val other = idIn(call("POST", "admin/users", """{"login":"mpoldef","fullName":"Default"}""").body)
        val mailbox = mailbox("MPOL", rule = ""","policy":{"presentation":"SENDER_OR_DEFAULT","user":{"id":"$other"}}""")
        send("mpol", mail("By known", from = "known.mpol@example.com"))
        send("mpol", mail("By stranger", from = "stranger.mpol@example.com"))
        fetch(mailbox)
        // The rule field still holds the MPOL rule, made last by mailbox(); the change applies
        // from the next fetch.
        call("POST", "admin/integrations/mailbox/rules/$rule", """{"policy":{"presentation":"ALWAYS_PREDEFINED","user":{"id":"$other"}}}""")
        send("mpol", mail("Predefined", from = "known.mpol@example.com"))
        fetch(mailbox)

        // Expected in send order: the known sender, the default for the stranger, then the
        // predefined user even though the sender is known.
        assertEquals(listOf("mknown", "mpoldef", "mpoldef"), (1..3).map { get("issues/MPOL-$it")["reporter"]["login"].asText() })
    }

    @Test
    fun `a failed command is retried on the next fetch`() {
        // The test expects frobnicate to fail, so the first fetch records COMMAND_FAILED and links
        // no issue.
        val mailbox = mailbox("MCMD", rule = ""","newIssueCommand":"frobnicate"""")
        send("mcmd", mail("Needs command"))
        fetch(mailbox)
        assertEquals(mapOf("Needs command" to "COMMAND_FAILED"), statuses(mailbox))

        // Only the rule changes; the next fetch picks the same message up again without it being
        // resent.
        call("POST", "admin/integrations/mailbox/rules/$rule", """{"newIssueCommand":"tag fixed"}""")
        fetch(mailbox)
        assertEquals(mapOf("Needs command" to "ISSUE_CREATED MCMD-1"), statuses(mailbox))
        assertEquals(listOf("fixed"), get("issues/MCMD-1")["tags"].map { it.asText() })
    }

    @Test
    fun `a message is deleted after fetch and reprocessed from its stored source`() {
        val mailbox = mailbox("MDEL", rule = ""","deleteAfterFetch":true""")
        send("mdel", mail("Delete me"))
        fetch(mailbox)
        fetch(mailbox)
        // Reads GreenMail's own inbox for mdel, so this checks the server, not the program's
        // records.
        assertEquals(0, TestHost.mail.managers.imapHostManager.getInbox(TestHost.mail.userManager.getUser("mdel")).messageCount)

        // single() also asserts that the two fetches left exactly one seen message.
        val seen = emails(mailbox).single()["id"].asText()
        // REPROCESSING_SCHEDULED has the next fetch handle the message again, though the server no
        // longer holds it.
        call("PUT", "admin/integrations/mailbox/mailboxes/$mailbox/emails", """[{"id":"$seen","status":{"name":"REPROCESSING_SCHEDULED"}}]""")
        fetch(mailbox)
        assertEquals(mapOf("Delete me" to "COMMENT_CREATED MDEL-1"), statuses(mailbox))
    }

    @Test
    fun `a rule reads its folder and the mailbox lists the server's folders`() {
        // The user is made before mailbox() so the Tickets folder can be filled first; mailbox()
        // then calls setUser again with the same values.
        val user = TestHost.mail.setUser("mfld@localhost", "mfld", "pwd")
        // Stored straight into Tickets, not sent over SMTP, so only the folder setting can bring
        // it to the rule.
        TestHost.mail.managers.imapHostManager.createMailbox(user, "Tickets").store(message(mail("In tickets")))
        val mailbox = mailbox("MFLD", rule = ""","folder":"Tickets"""")
        // A control message in INBOX: with folder set to Tickets it must not show up in the
        // statuses.
        send("mfld", mail("In inbox"))
        fetch(mailbox)

        assertEquals(mapOf("In tickets" to "ISSUE_CREATED MFLD-1"), statuses(mailbox))
        // Sorted before comparing, so the server's listing order does not matter.
        assertEquals(listOf("INBOX", "Tickets"), get("admin/integrations/mailbox/mailboxes/$mailbox?fields=folders")["folders"].map { it.asText() }.sorted())
    }

    @Test
    fun `a cancel stops a running fetch`() {
        val mailbox = mailbox("MCAN")
        // Fifty messages leave the fetch work to do when the cancel arrives; the final check only
        // needs fewer than 50 seen.
        repeat(50) { send("mcan", mail("Bulk $it")) }
        call("POST", "admin/integrations/mailbox/$mailbox/status", """{"isRunning":true}""")
        assertTrue(call("POST", "admin/integrations/mailbox/$mailbox/status", """{"isRunning":false}""").body.contains("\"isCanceling\":true"))
        waitIdle(mailbox)
        assertTrue(emails(mailbox).size < 50)
    }

    @Test
    fun `connection failures after a success notify the maintainer, a success starts the count anew`() {
        // The maintainer's address is on GreenMail's domain, so notices to it show up among
        // GreenMail's received messages.
        val maintainer = idIn(call("POST", "admin/users", """{"login":"mfailer","fullName":"Maintainer","email":"mfailer@localhost"}""").body)
        val mailbox = mailbox("MFAIL", rule = ""","maintainer":{"id":"$maintainer"}""")
        val user = TestHost.mail.userManager.getUser("mfail")
        fun notices() = TestHost.mail.receivedMessages.count { it.allRecipients.any { a -> a.toString() == "mfailer@localhost" } }
        fetch(mailbox)
        repeat(2) {
            // Changing the GreenMail password makes the mailbox's stored one wrong, so each of the
            // next two fetches fails to log in.
            user.password = "changed"
            repeat(2) { fetch(mailbox) }
            assertTrue(get("admin/integrations/mailbox/$mailbox/status")["statusError"].asText().startsWith("AuthenticationFailedException"))
            // Restoring the password lets the next fetch succeed, which per the test name starts
            // the failure count anew.
            user.password = "pwd"
            fetch(mailbox)
        }
        // Polls up to 50 times, 100 ms apart, until two notices have come; the assertion then
        // wants exactly two, one per round.
        repeat(50) { if (notices() < 2) Thread.sleep(100) }
        assertEquals(2, notices())
    }

    @Test
    fun `the cron fetches the mailboxes`() {
        val mailbox = mailbox("MCRON")
        send("mcron", mail("By cron"))
        // The current expression is kept so the finally block can restore it for the other tests.
        val cron = get("admin/integrations/mailbox/cron")["cronExpression"].asText()
        // Swaps in another expression so the cron fetches during the test; no manual fetch is
        // started here.
        call("POST", "admin/integrations/mailbox/cron", """{"cronExpression":"0/1 * * * * ?"}""")
        try {
            // Loops until the cron has recorded the message; the class-wide 90-second timeout
            // bounds the wait.
            while (statuses(mailbox).isEmpty()) Thread.sleep(200)
        } finally {
            call("POST", "admin/integrations/mailbox/cron", """{"cronExpression":"$cron"}""")
        }
        waitIdle(mailbox)
        assertEquals(mapOf("By cron" to "ISSUE_CREATED MCRON-1"), statuses(mailbox))
    }

    /** A GreenMail user, a project and a mailbox of [name] with one rule over REST. */
    private fun mailbox(name: String, protocol: String = "IMAP", port: Int = TestHost.mail.imap.port, rule: String = ""): String {
        // For MNEW the GreenMail user is mnew@localhost with login mnew and password pwd, which
        // the mailbox JSON repeats.
        TestHost.mail.setUser("${name.lowercase()}@localhost", name.lowercase(), "pwd")
        val mailbox = idIn(post("admin/integrations/mailbox/mailboxes",
            """{"login":"${name.lowercase()}","password":"pwd","host":"localhost","port":$port,"protocol":{"name":"$protocol"}}"""))
        rule(name, mailbox, rule)
        return mailbox
    }

    /** The last rule made. */
    private lateinit var rule: String

    /** Old mail is fetched unless [rule] says otherwise: IMAP gives the time of arrival in whole seconds. */
    private fun rule(project: String, mailbox: String, rule: String = "") {
        // Project name and short name are both the given string, the prefix of issue ids such as
        // MNEW-1.
        val id = idIn(post("admin/projects", """{"name":"$project","shortName":"$project"}"""))
        // fetchOldEmails true is written first and the caller's fields after it; the new rule's id
        // replaces the rule field.
        this.rule = idIn(post("admin/integrations/mailbox/rules", """{"name":"$project","mailbox":{"id":"$mailbox"},"project":{"id":"$id"},"fetchOldEmails":true$rule}"""))
    }

    /** Subject -> seen-message status and the issue it is linked to. */
    private fun statuses(mailbox: String) = emails(mailbox).associate {
        // For instance subject Order with status ISSUE_CREATED and issue MFA-1 gives Order to
        // ISSUE_CREATED MFA-1, while a message with no issue keeps just the status name; with
        // duplicate subjects the one last in the list wins.
        it["subject"].asText() to (it["status"]["name"].asText() + (it["issue"]?.get("idReadable")?.let { id -> " " + id.asText() } ?: ""))
    }

    private fun message(text: String) = MimeMessage(smtp, text.byteInputStream())

    /**
     * A fresh SMTP connection per message, closed by use; the envelope goes to login@localhost
     * whatever the To header says.
     */
    private fun send(login: String, text: String) = smtp.getTransport("smtp").use {
        it.connect()
        it.sendMessage(message(text), arrayOf(InternetAddress("$login@localhost")))
    }

    /**
     * Raw text with CRLF line ends; any headers passed must end in CRLF themselves. A body
     * starting with Content-Type is appended as is, its headers continuing the header block, while
     * any other body follows a blank line. The default Message-ID is a random UUID, so messages
     * share an id only when a test passes one.
     */
    private fun mail(subject: String, from: String = "Ann <ann@example.com>", headers: String = "",
                     id: String = "<${UUID.randomUUID()}@example.com>", body: String = "Text of $subject") =
        "From: $from\r\nSubject: $subject\r\nMessage-ID: $id\r\n$headers" +
                (if (body.startsWith("Content-Type")) body else "\r\n$body\r\n")

    /**
     * Its HTML part refers to the image through cid:shot1, which matches the image part's
     * Content-ID.
     */
    private val related = "Content-Type: multipart/related; boundary=b1\r\n\r\n--b1\r\nContent-Type: text/html\r\n\r\n" +
            "<p>See <img src=\"cid:shot1\"></p>\r\n--b1\r\nContent-Type: image/png; name=shot.png\r\nContent-ID: <shot1>\r\n" +
            "Content-Disposition: inline; filename=shot.png\r\nContent-Transfer-Encoding: base64\r\n\r\niVBORw0K\r\n--b1--\r\n"

    /** [text] and its HTML form, with a log file attached. */
    private fun withLog(text: String) = "Content-Type: multipart/mixed; boundary=b2\r\n\r\n--b2\r\n" +
            "Content-Type: multipart/alternative; boundary=b3\r\n\r\n--b3\r\nContent-Type: text/plain\r\n\r\n$text\r\n" +
            "--b3\r\nContent-Type: text/html\r\n\r\n<p>$text</p>\r\n--b3--\r\n--b2\r\nContent-Type: text/plain; name=log.txt\r\nContent-Disposition: attachment; filename=log.txt\r\n\r\n" +
            "error log\r\n--b2--\r\n"
}
