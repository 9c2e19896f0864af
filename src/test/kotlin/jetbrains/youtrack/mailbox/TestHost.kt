package jetbrains.youtrack.mailbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.icegreen.greenmail.util.ServerSetupTest
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.host.Host
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import kotlinx.dnq.util.findById
import org.junit.jupiter.api.Assertions.assertEquals
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import javax.mail.Session

/**
 * The program as the start makes it, once for all tests, on a free port, with GreenMail (SMTP, POP3, IMAP and their
 * SSL versions, on free ports) as its mail server; [call] drives it over HTTP.
 */
object TestHost {
    /**
     * Binds port 0 to learn a free port, then closes the socket so the host can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }

    val mail: GreenMail by lazy { GreenMail(ServerSetup.dynamicPort(ServerSetupTest.ALL)).apply { start() } }

    /**
     * The system properties must be set before Host is built, so the program sends through
     * GreenMail's SMTP port.
     */
    val host: Host by lazy {
        System.setProperty("jetbrains.youtrack.smtp.host", "localhost")
        System.setProperty("jetbrains.youtrack.smtp.port", mail.smtp.port.toString())
        System.setProperty("smtpHost", "localhost") // the hosted SMTP server, whose mail the workflow mail limit counts
        System.setProperty("jetbrains.youtrack.ssl.trustAll", "true")
        Host(port)
    }

    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

    class Answer(val status: Int, val body: String)

    fun call(method: String, path: String, body: String? = null, user: String? = null): Answer {
        // Touching host makes the first call start the program.
        host
        val request = HttpRequest.newBuilder(URI("http://localhost:$port/api/$path"))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
        // Basic auth with an empty password: the login followed by a colon, Base64-encoded.
        user?.let { request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$it:".toByteArray())) }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).let { Answer(it.statusCode(), it.body()) }
    }

    /**
     * Takes the first "id" in the JSON and throws if there is none.
     */
    fun idIn(json: String): String = Regex("\"id\":\"([^\"]+)\"").find(json)!!.groupValues[1]

    private val json = ObjectMapper()

    fun get(path: String): JsonNode = json.readTree(call("GET", path).body)

    fun post(path: String, body: String) = call("POST", path, body).also { assertEquals(200, it.status, it.body) }.body

    /** Starts a fetch as the status resource does, until one has run after this call, and waits for its end. */
    fun fetch(mailbox: String) {
        val start = System.currentTimeMillis()
        // Repeats until a fetch has started at or after start. A fetch already running is waited
        // out first.
        do {
            waitIdle(mailbox)
            post("admin/integrations/mailbox/$mailbox/status", """{"isRunning":true}""")
            waitIdle(mailbox)
        } while (transactionalReadonly { XdMailbox.findById(mailbox).lastFetchStart } < start)
    }

    fun waitIdle(mailbox: String) {
        // Polls every 100 ms with no limit of its own.
        while (get("admin/integrations/mailbox/$mailbox/status")["isRunning"].asBoolean()) Thread.sleep(100)
    }

    /** The mailbox's seen messages, newest first. */
    fun emails(mailbox: String) = get("admin/integrations/mailbox/mailboxes/$mailbox/emails").toList()

    /** A mail session of GreenMail's SMTP server. */
    val smtp: Session by lazy { GreenMailUtil.getSession(mail.smtp.serverSetup) }
}
