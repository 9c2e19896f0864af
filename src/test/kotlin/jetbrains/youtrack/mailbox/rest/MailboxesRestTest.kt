/*
 * Tests the mailbox endpoints under admin/integrations/mailbox over HTTP, against the shared test
 * host and its GreenMail server. The companion holds helpers that other REST test classes import.
 * start opens the host and adds the GreenMail user restbox; ok asserts 200 and parses the JSON;
 * greenMailBox builds a mailbox body aimed at GreenMail's IMAP port; storedMailbox writes a
 * mailbox straight into the database; texts pulls one field from each element of a JSON array.
 * Tests create the mailboxes they need, and where work runs in the background they poll until it
 * is done or a deadline passes.
 */
package jetbrains.youtrack.mailbox.rest

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.mailbox.TestHost
import jetbrains.youtrack.mailbox.TestHost.call
import jetbrains.youtrack.mailbox.persistence.XdMailProtocol
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage
import jetbrains.youtrack.mailbox.persistence.XdSeenMessageStatus
import kotlinx.dnq.query.size
import kotlinx.dnq.util.findById
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The mailbox resources under admin/integrations/mailbox/ over HTTP: mailboxes, testConnection, status, seen messages. */
class MailboxesRestTest {
    companion object {
        /**
         * Base path of the mailbox resources, placed in front of most request paths here.
         */
        const val M = "admin/integrations/mailbox"

        @BeforeAll
        @JvmStatic
        fun start() {
            // Reading the host starts it. The GreenMail user restbox, with password pwd, is the
            // account greenMailBox logs in as.
            TestHost.host
            TestHost.mail.setUser("restbox@localhost", "restbox", "pwd")
        }

        fun json(text: String): JsonNode = ObjectMapper().readTree(text)

        /**
         * Fails with the response body as the message when the status is not 200; otherwise
         * returns the body parsed as JSON.
         */
        fun ok(method: String, path: String, body: String? = null): JsonNode =
            call(method, path, body).also { assertEquals(200, it.status, it.body) }.let { json(it.body) }

        /**
         * Login and password match a GreenMail user, and the port is that of GreenMail's IMAP
         * server.
         */
        fun greenMailBox(login: String = "restbox") =
            """{"login":"$login","password":"pwd","host":"localhost","port":${TestHost.mail.imap.port},"protocol":{"name":"IMAP"}}"""

        /**
         * Stores an IMAP mailbox with no password or port, in its own transaction.
         */
        fun storedMailbox(login: String) = transactional { XdMailbox.new { protocol = XdMailProtocol.IMAP; host = "localhost"; this.login = login } }

        /**
         * Works only on a JSON array: maps each element to the text of the given field.
         */
        fun JsonNode.texts(field: String) = map { it[field].asText() }
    }

    @Test
    fun `mailboxes are created, listed, read, updated and deleted, the password is not shown, a timeout of 0 is refused`() {
        val a = ok("POST", "$M/mailboxes?fields=id", greenMailBox())["id"].asText()
        // A POP mailbox with no password, which only needs to be listed and deleted.
        val b = ok("POST", "$M/mailboxes?fields=id", """{"login":"crud-b","host":"localhost","protocol":{"name":"POP"}}""")["id"].asText()
        assertTrue(ok("GET", "$M/mailboxes?fields=id").texts("id").containsAll(listOf(a, b)))

        val read = ok("GET", "$M/mailboxes/$a")
        assertEquals(listOf("INBOX"), read["folders"].map { it.asText() }) // read from GreenMail with the stored password
        assertFalse(read["status"]["isRunning"].asBoolean())
        // Neither secret appears in the answer.
        assertFalse(read.has("password") || read.has("microsoftClientSecret"))

        assertEquals(7, ok("POST", "$M/mailboxes/$a?fields=socketTimeOut", """{"socketTimeOut":7}""")["socketTimeOut"].asInt())
        // A connection timeout of 0 is refused, and the stored value stays at 30.
        assertEquals(400, call("POST", "$M/mailboxes/$a", """{"connectionTimeOut":0}""").status)
        assertEquals(30, ok("GET", "$M/mailboxes/$a?fields=connectionTimeOut")["connectionTimeOut"].asInt())

        assertEquals(204, call("DELETE", "$M/mailboxes/$b").status)
        val deadline = System.currentTimeMillis() + 10_000 // the delete job runs in the background
        // Polls every 100 ms until the mailbox is gone or ten seconds have passed; if the deadline
        // was reached, the assertion below fails.
        while (call("GET", "$M/mailboxes/$b").status != 404 && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertEquals(404, call("GET", "$M/mailboxes/$b").status)
    }

    @Test
    fun `testConnection answers 200 for a reachable mailbox and the mailing error for a wrong password, storing neither, and takes a missing password from a stored twin`() {
        // Counts the mailboxes first, so the test can show below that neither connection test
        // stored one.
        val stored = transactional { XdMailbox.all().size() }
        assertEquals(200, call("POST", "$M/mailboxes/testConnection", greenMailBox()).status)
        // The same body with a wrong password returns 400 with the error mailing_error.
        val refused = call("POST", "$M/mailboxes/testConnection", greenMailBox().replace("\"pwd\"", "\"wrong\""))
        assertEquals(400, refused.status)
        assertEquals("mailing_error", json(refused.body)["error"].asText())
        assertEquals(stored, transactional { XdMailbox.all().size() })

        // without a password, that of a stored mailbox with the same host and login is taken, one without a password is passed over
        TestHost.mail.setUser("twin@localhost", "twin", "pwd")
        storedMailbox("twin")
        ok("POST", "$M/mailboxes?fields=id", greenMailBox("twin"))
        // Removing the password field together with its trailing comma leaves valid JSON. The test
        // connection then succeeds with the password of the mailbox created just above, not the
        // stored one that has no password.
        assertEquals(200, call("POST", "$M/mailboxes/testConnection", greenMailBox("twin").replace("\"password\":\"pwd\",", "")).status)
    }

    @Test
    fun `status is read and a fetch is started, without active rules nothing starts`() {
        val idle = storedMailbox("status-idle@example.com")
        val idleId = transactional { idle.entityId }
        // A mailbox with no rule does not start fetching: the answer says it is not running, and
        // the last fetch start is still the dash.
        assertFalse(ok("POST", "$M/$idleId/status", """{"isRunning":true}""")["isRunning"].asBoolean())
        assertEquals("—", ok("GET", "$M/$idleId/status")["lastFetchStart"].asText())

        val id = ok("POST", "$M/mailboxes?fields=id", greenMailBox())["id"].asText()
        transactional {
            // One rule into a new project makes the mailbox active, so the start request below
            // begins a fetch.
            XdMailboxRule.new { name = "status"; mailbox = XdMailbox.findById(id); project = XdProject.new { name = "Rest Status"; shortName = "RSTAT" } }
        }
        ok("POST", "$M/$id/status", """{"isRunning":true}""")
        var status = ok("GET", "$M/$id/status")
        // Polls up to 100 times, 100 ms apart (about ten seconds), while the fetch runs;
        // afterwards the finish time must be set.
        for (i in 1..100) {
            if (!status["isRunning"].asBoolean()) break
            Thread.sleep(100)
            status = ok("GET", "$M/$id/status")
        }
        assertNotEquals("—", status["lastFetchFinish"].asText())
    }

    @Test
    fun `seen messages are listed newest first by query, dates and status, and their status is changed for this mailbox only`() {
        val mailbox = storedMailbox("seen@example.com")
        val other = storedMailbox("seen-other@example.com")
        val (mailboxId, otherId, alpha) = transactional {
            // Alpha, Beta and Gamma get the dates 1000, 2000 and 3000, in that order.
            val made = listOf("Alpha" to XdSeenMessageStatus.ISSUE_CREATED, "Beta" to XdSeenMessageStatus.SPAM, "Gamma" to XdSeenMessageStatus.ISSUE_CREATED)
                .mapIndexed { i, (text, state) ->
                    XdSeenMessage.new { this.mailbox = mailbox; id = "$text@seen"; subject = text; date = 1000L * (i + 1); status = state }
                }
            listOf(mailbox.entityId, other.entityId, made[0].entityId)
        }
        val emails = "$M/mailboxes/$mailboxId/emails?fields=id,subject"
        // Listed newest date first.
        assertEquals(listOf("Gamma", "Beta", "Alpha"), ok("GET", emails).texts("subject"))
        assertEquals(listOf("Beta"), ok("GET", "$emails&query=Bet").texts("subject"))
        // With from=1000 and until=3000, only Beta at 2000 is returned, so messages exactly on
        // either bound are left out.
        assertEquals(listOf("Beta"), ok("GET", "$emails&from=1000&until=3000").texts("subject"))
        // A status name in lower case is accepted; an unknown name gives 400.
        assertEquals(listOf("Beta"), ok("GET", "$emails&status=spam").texts("subject"))
        assertEquals(400, call("GET", "$emails&status=NO_SUCH").status)

        val reprocess = """[{"id":"$alpha","status":{"name":"REPROCESSING_SCHEDULED"}}]"""
        // Alpha belongs to the first mailbox, so changing it through the other mailbox is refused.
        assertEquals(400, call("PUT", "$M/mailboxes/$otherId/emails", reprocess).status)
        ok("PUT", emails, reprocess)
        assertEquals(listOf("Alpha"), ok("GET", "$emails&status=REPROCESSING_SCHEDULED").texts("subject"))
    }
}
