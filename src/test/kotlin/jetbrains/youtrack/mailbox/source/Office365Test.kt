/*
 * Runs OFFICE365 mailboxes against a local server that stands in for both the token endpoint and
 * Graph. The server is made lazily on first use, which also sets the login and Graph URL
 * properties to its address, and `stop` closes it after all tests. Each test stores messages in a
 * folder of its own address, makes a mailbox, project and rule over REST through `mailbox`,
 * fetches, and then reads emails, issues and status over REST. `rule` keeps the id of the last
 * rule made, for tests that edit it afterwards.
 */
package jetbrains.youtrack.mailbox.source

import jetbrains.youtrack.host.office365.Office365Server
import jetbrains.youtrack.mailbox.TestHost
import jetbrains.youtrack.mailbox.TestHost.call
import jetbrains.youtrack.mailbox.TestHost.emails
import jetbrains.youtrack.mailbox.TestHost.fetch
import jetbrains.youtrack.mailbox.TestHost.get
import jetbrains.youtrack.mailbox.TestHost.post
import jetbrains.youtrack.mailbox.TestHost.idIn
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.nio.file.Files
import java.util.UUID

/** OFFICE365 mailboxes made over REST, read from the replacement of Microsoft's token endpoint and Graph started here. */
@Timeout(90)
class Office365Test {
    companion object {
        const val M = "admin/integrations/mailbox"
        const val SECRET = "o365-secret"

        /**
         * Port 0 picks a free port; the URL properties are set the first time a test touches
         * `server`, which each test does before any OFFICE365 REST call.
         */
        val server by lazy {
            Office365Server(Files.createTempDirectory("o365").toFile(), 0, "o365-client", SECRET).also {
                System.setProperty("jetbrains.youtrack.mailbox.office365.loginUrl", it.url)
                System.setProperty("jetbrains.youtrack.mailbox.office365.graphUrl", it.url)
            }
        }

        @AfterAll
        @JvmStatic
        fun stop() = server.close()
    }

    @Test
    fun `testConnection takes a token and reads the mailbox, a wrong secret is refused`() {
        server.put("conn.o365@localhost", "Inbox", mail("Hello"))
        // With the right secret the test connection returns 200; the same call with "wrong" gives
        // 400 and the server's message.
        assertEquals(200, call("POST", "$M/mailboxes/testConnection", box("conn.o365@localhost")).status)
        val refused = call("POST", "$M/mailboxes/testConnection", box("conn.o365@localhost", "wrong"))
        assertEquals(400, refused.status)
        assertTrue(refused.body.contains("client secret is wrong"), refused.body)
    }

    @Test
    fun `a fetch makes issues of the rule's folder and its child folders, the folders are listed, an unknown one is an error`() {
        val address = "fetch.o365@localhost"
        server.put(address, "Inbox", mail("In inbox"))
        server.put(address, "Inbox/Support", mail("In support"))
        server.put(address, "Archive", mail("Archived"))
        // The rule reads "Inbox"; "Archive" is a sibling, not a child.
        val mailbox = mailbox(address, "OFET", ""","folder":"Inbox"""")
        fetch(mailbox)

        val issues = emails(mailbox).associate { it["subject"].asText() to it["issue"]["idReadable"].asText() }
        // "Inbox" and its child "Inbox/Support" give issues; "Archive" gives none.
        assertEquals(setOf("In inbox", "In support"), issues.keys)
        val issue = get("issues/${issues["In support"]}")
        assertEquals("In support", issue["summary"].asText())
        assertEquals("Text of In support", issue["description"].asText())
        // The reporter comes from the From header's address.
        assertEquals("ann.o365@example.com", issue["reporter"]["email"].asText())
        // The folder list covers every folder on the server, not only the rule's; it is sorted
        // because the order is not fixed.
        assertEquals(listOf("Archive", "Inbox", "Inbox/Support"), get("$M/mailboxes/$mailbox?fields=folders")["folders"].map { it.asText() }.sorted())

        call("POST", "$M/rules/$rule", """{"folder":"Nowhere"}""")
        fetch(mailbox)
        assertEquals("MessagingException: Invalid Office 365 folder", get("$M/$mailbox/status")["statusError"].asText())
    }

    @Test
    fun `deleteAfterFetch deletes the fetched message on the server`() {
        val message = server.put("del.o365@localhost", "Inbox", mail("Delete me"))
        val mailbox = mailbox("del.o365@localhost", "ODEL", ""","folder":"Inbox","deleteAfterFetch":true""")
        fetch(mailbox)
        fetch(mailbox)
        assertFalse(message.exists())
        assertEquals(listOf("ISSUE_CREATED"), emails(mailbox).map { it["status"]["name"].asText() })
    }

    @Test
    fun `a refused secret fails the fetch with the server's error and notifies the maintainer on the second failure`() {
        // The user has an email so that notices to it can be counted.
        val maintainer = idIn(call("POST", "admin/users", """{"login":"o365failer","fullName":"Maintainer","email":"o365failer@localhost"}""").body)
        server.put("fail.o365@localhost", "Inbox", mail("Before"))
        val mailbox = mailbox("fail.o365@localhost", "OFAIL", ""","maintainer":{"id":"$maintainer"}""")
        fun notices() = TestHost.mail.receivedMessages.count { it.allRecipients.any { a -> a.toString() == "o365failer@localhost" } }
        // The first fetch runs with the right secret, before the rotation.
        fetch(mailbox)
        // The server's secret changes, so the mailbox's stored secret is refused; `finally`
        // restores it for the other tests.
        server.clientSecret = "rotated"
        try {
            repeat(2) { fetch(mailbox) }
        } finally {
            server.clientSecret = SECRET
        }
        assertEquals("MessagingException: The client id or the client secret is wrong", get("$M/$mailbox/status")["statusError"].asText())
        // Polls up to 50 times 100 ms for the notice to arrive.
        repeat(50) { if (notices() < 1) Thread.sleep(100) }
        // Exactly one notice after two failed fetches.
        assertEquals(1, notices())
    }

    private fun box(address: String, secret: String = SECRET) = """{"protocol":{"name":"OFFICE365"},"microsoftTenantId":"o365-tenant",""" +
            """"microsoftClientId":"o365-client","microsoftClientSecret":"$secret","microsoftMailboxAddress":"$address"}"""

    /** The last rule made. */
    private lateinit var rule: String

    /** An OFFICE365 mailbox of [address] with one rule into a new project [project]. */
    private fun mailbox(address: String, project: String, rule: String): String {
        val mailbox = idIn(post("$M/mailboxes", box(address)))
        val id = idIn(post("admin/projects", """{"name":"$project","shortName":"$project"}"""))
        // `rule` is spliced in before the closing brace, so callers start it with a comma;
        // fetchOldEmails is true for every rule made here.
        this.rule = idIn(post("$M/rules", """{"name":"$project","mailbox":{"id":"$mailbox"},"project":{"id":"$id"},"fetchOldEmails":true$rule}"""))
        return mailbox
    }

    /**
     * A random Message-ID makes each message distinct.
     */
    private fun mail(subject: String) =
        "From: Ann <ann.o365@example.com>\r\nSubject: $subject\r\nMessage-ID: <${UUID.randomUUID()}@example.com>\r\n\r\nText of $subject\r\n"
}
