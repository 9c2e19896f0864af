/*
 * Starts an in-JVM S3 endpoint over an in-memory blob store, points the mailbox settings at it
 * through system properties, and then runs REST calls, fetches and lifecycle listeners against the
 * shared test host. The `hosted` helper turns on hosted mode for one block only, so every test
 * outside it runs standalone. Mail objects go straight into the blob store that S3Proxy serves, so
 * a fetch reads exactly what `put` wrote. Each test uses its own domain, login and project key
 * (ctpl, crest, ctimeout, cstand), because the host, store and bucket are shared by every test.
 */
package jetbrains.youtrack.mailbox.source

import jetbrains.charisma.customfields.simple.common.persistence.XdSimpleProjectCustomField
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.mailbox.TestHost
import jetbrains.youtrack.mailbox.TestHost.fetch
import jetbrains.youtrack.mailbox.TestHost.get
import jetbrains.youtrack.mailbox.TestHost.post
import jetbrains.youtrack.mailbox.persistence.XdDefaultUserPolicy
import jetbrains.youtrack.mailbox.persistence.XdMailProtocol
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.persistence.XdSpamFilterMode
import jetbrains.youtrack.mailbox.plugin.HostedMailboxAppLifecycleListener
import jetbrains.youtrack.mailbox.plugin.HostedToStandaloneMailboxAppLifecycleListener
import jetbrains.youtrack.mailbox.plugin.StandaloneToHostedMailboxAppLifecycleListener
import jetbrains.youtrack.persistent.replyToEmail
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.net.URI

/**
 * The cloud-default mailbox of a hosted server, read from S3 (S3Proxy in this JVM), the "mailbox" project template that
 * makes one, and the lifecycle listeners that the start runs in hosted and standalone mode.
 */
@Timeout(90)
class CloudMailboxTest {
    companion object {
        private const val bucket = "cloud-mailbox-test"
        /**
         * The jclouds "transient" provider keeps blobs in memory; the same store backs S3Proxy and
         * `put`.
         */
        private val blobs = ContextBuilder.newBuilder("transient").build(BlobStoreContext::class.java).blobStore

        /** S3Proxy checks the signature that the AWS SDK makes from the keys in `aws.accessKeyId` and `aws.secretKey`. */
        @BeforeAll
        @JvmStatic
        fun start() {
            // Port 0 asks for any free port; the port actually bound is read from `s3.port` once
            // the proxy has started.
            val s3 = S3Proxy.builder().blobStore(blobs).endpoint(URI("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "cloud-test", "cloud-secret").build()
            s3.start()
            // The state is polled because the endpoint below needs a listening port.
            while (s3.state != "STARTED") Thread.sleep(50)
            // A null location means the store's default location.
            blobs.createContainerInLocation(null, bucket)
            System.setProperty("jetbrains.youtrack.mailbox.aws.endpoint", "http://127.0.0.1:${s3.port}")
            System.setProperty("jetbrains.youtrack.mailbox.aws.bucket", bucket)
            System.setProperty("aws.accessKeyId", "cloud-test")
            System.setProperty("aws.secretKey", "cloud-secret")
            // The host is touched only after the endpoint, bucket and keys are set as system
            // properties.
            TestHost.host
        }

        /**
         * Reified `T` lets the Spring context find the listener bean by class; `start` runs in a
         * transaction because listeners change mailbox entities.
         */
        private inline fun <reified T : AppLifecycleListener> runListener() =
            transactional { _ -> TestHost.host.context.getBean(T::class.java).start() }
    }

    /** Runs [block] in hosted mode with the server's [domain]; other tests run standalone. */
    private fun <T> hosted(domain: String, block: () -> T): T {
        System.setProperty("jetbrains.youtrack.hosted", "true")
        System.setProperty("jetbrains.youtrack.domain", domain)
        try {
            return block()
        } finally {
            System.clearProperty("jetbrains.youtrack.hosted")
            System.clearProperty("jetbrains.youtrack.domain")
        }
    }

    @Test
    fun `a project from the mailbox template gets a cloud mailbox and rule whose fetch turns S3 objects into issues`() = hosted("ctpl") {
        put("ctpl/first.eml", "From: Ann <ann.ctpl@example.com>\r\nTo: ctpl@youtrack.cloud\r\nSubject: Printer on fire\r\n\r\nHelp\r\n")
        put("ctpl/quarantine/second.eml", "From: spam.ctpl@example.com\r\nSubject: Cheap pills\r\n\r\nBuy\r\n")
        put("other/third.eml", "From: ann.ctpl@example.com\r\nSubject: Another server's\r\n\r\nNot ours\r\n")
        post("admin/projects?template=mailbox", """{"name":"Cloud template","shortName":"CTPL"}""")
        val mailbox = transactional {
            val project = XdProject.findByKey("CTPL")!!
            assertEquals("ctpl@youtrack.cloud", project.replyToEmail)
            // Names are sorted because the query gives no fixed order.
            assertEquals(listOf("All related emails", "Last message related emails"),
                XdSimpleProjectCustomField.filter { it.project eq project }.toList().map { it.name }.sorted())
            val rule = XdMailboxRule.query(XdMailboxRule::project eq project).toList().single()
            assertTrue(rule.mailbox.cloudDefault)
            assertEquals("ctpl@youtrack.cloud", rule.mailbox.login)
            assertEquals(XdSpamFilterMode.MARK_TICKETS, rule.spamFilterMode)
            assertEquals("root", (rule.fromPolicy as XdDefaultUserPolicy).user?.login)
            // Only the id string leaves the transaction, for the REST paths of `fetch` and
            // `statuses`.
            rule.mailbox.entityId.toString()
        }
        repeat(2) { fetch(mailbox) }

        assertEquals(mapOf("Printer on fire" to "ISSUE_CREATED CTPL-1", "Cheap pills" to "ISSUE_CREATED CTPL-2"), statuses(mailbox))
        assertEquals("Help", get("issues/CTPL-1")["description"].asText())
        assertEquals(listOf("spam"), get("issues/CTPL-2")["tags"].map { it.asText() })
        // The field holds the sender and the mailbox address, separated by a space.
        assertEquals("ann.ctpl@example.com ctpl@youtrack.cloud", get("issues/CTPL-1")["fields"]["Last message related emails"].asText())
    }

    @Test
    fun `a cloud-default mailbox is made over REST in hosted mode only`() {
        val cloud = hosted("crest") { post("admin/integrations/mailbox/mailboxes", """{"cloudDefault":true}""") }
        assertTrue(cloud.contains(""""login":"crest@youtrack.cloud"""") && cloud.contains(""""cloudDefault":true"""), cloud)
        // Outside hosted mode the requested cloudDefault is stored as false.
        val plain = post("admin/integrations/mailbox/mailboxes", """{"cloudDefault":true,"login":"crest","host":"localhost","protocol":{"name":"IMAP"}}""")
        assertTrue(plain.contains(""""cloudDefault":false"""), plain)
    }

    @Test
    fun `at a hosted start both listeners keep mailbox timeouts within 60 seconds`() {
        val mailbox = transactional { XdMailbox.new { protocol = XdMailProtocol.IMAP; host = "localhost"; login = "ctimeout" } }
        // Each listener is checked in turn on the same mailbox.
        for (listener in listOf<() -> Unit>({ runListener<StandaloneToHostedMailboxAppLifecycleListener>() }, { runListener<HostedMailboxAppLifecycleListener>() })) {
            // Timeouts are reset above 60 before each listener, so the second listener cannot pass
            // on the first one's result.
            transactional { mailbox.connectionTimeOut = 300; mailbox.socketTimeOut = 120 }
            listener()
            // A standalone start leaves 300 and 120 as they were.
            transactional { assertEquals(300 to 120, mailbox.connectionTimeOut to mailbox.socketTimeOut) }
            hosted("ctimeout") { listener() }
            // A hosted start lowers both: 300 becomes 60 and 120 becomes 60.
            transactional { assertEquals(60 to 60, mailbox.connectionTimeOut to mailbox.socketTimeOut) }
        }
    }

    @Test
    fun `at a standalone start a cloud-default mailbox becomes an IMAP placeholder`() {
        val mailbox = transactional { XdMailbox.new { cloudDefault = true; login = "cstand@youtrack.cloud" } }
        // In hosted mode the listener leaves a cloud-default mailbox as it is.
        hosted("cstand") { runListener<HostedToStandaloneMailboxAppLifecycleListener>() }
        transactional { assertTrue(mailbox.cloudDefault) }
        runListener<HostedToStandaloneMailboxAppLifecycleListener>()
        transactional {
            assertFalse(mailbox.cloudDefault)
            assertEquals(listOf(XdMailProtocol.IMAP, "imap.host", "login"), listOf(mailbox.protocol, mailbox.host, mailbox.login))
            // placeholders name no server here: no fetch of another test's may go out to them
            XdMailbox.all().filter { it.host eq "imap.host" }.toList().forEach { it.rules.toList().forEach { rule -> rule.disabled = true } }
        }
    }

    private fun put(key: String, mail: String) = blobs.putBlob(bucket, blobs.blobBuilder(key).payload(mail.toByteArray()).build())

    /** Subject -> seen-message status and the issue it is linked to. */
    private fun statuses(mailbox: String) = get("admin/integrations/mailbox/mailboxes/$mailbox/emails").associate {
        // Status name plus a space and the issue id when one is linked, e.g. "ISSUE_CREATED
        // CTPL-1"; without an issue just "ISSUE_CREATED".
        it["subject"].asText() to (it["status"]["name"].asText() + (it["issue"]?.get("idReadable")?.let { id -> " " + id.asText() } ?: ""))
    }
}
