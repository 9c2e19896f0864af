/*
 * Connects a mailbox to its mail server through JavaMail, either as a background check that
 * reports through callbacks or synchronously by handing the connected store to a caller. Both
 * paths build a fresh store in getStore, register it with the watchdog, connect with the resolved
 * port and password, and close it afterwards while logging close failures.
 */
package jetbrains.youtrack.mailbox.fetch

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import java.util.Properties
import javax.mail.MessagingException
import javax.mail.Session
import javax.mail.Store
import javax.net.ssl.SSLContext
import jetbrains.charisma.persistent.quartzThreadExecutor
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.ssl.SSLContextFactory
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.service.mailboxWatchDog
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import mu.KLogging

class MailboxConnection(private val mailbox: XdMailbox) {

    companion object : KLogging()

    /**
     * A port of zero or less means unset, so the protocol's default port is used.
     */
    private val port
        get() = if (this.mailbox.port > 0) this.mailbox.port else this.mailbox.protocol.defaultPort

    // Falls back to the password of another mailbox with the same host and login
    private val password
        get() = mailbox.password ?: XdMailbox.query(XdMailbox::host eq mailbox.host and (XdMailbox::login eq mailbox.login) and (XdMailbox::password ne null)).firstOrNull()?.password

    /**
     * Check connection and turn to Success or Error according to its state.
     */
    fun check(onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        // Mailbox fields are read here on the calling thread so the Runnable works only with these
        // captured values.
        val protocol = mailbox.protocol.protocolName
        val connectionTimeout = mailbox.connectionTimeOut
        val socketTimeout = mailbox.socketTimeOut
        val sslKey = AssociationSemantics.getToOne(mailbox.entity, "sslKey")
        val exchange = mailbox.exchangeCompatibilityMode
        val login = mailbox.login
        val password = this.password
        val host = mailbox.host
        val port = this.port
        // check returns at once; the connection attempt and both callbacks run later on the
        // executor thread.
        quartzThreadExecutor.execute(Runnable {
            var store: Store? = null
            try {
                store = getStore(protocol, connectionTimeout, socketTimeout, sslKey, exchange)
                store.connect(host, port, login, password)
                onSuccess()

            } catch (e: MessagingException) {
                onError(e)

            } catch (e: Exception) {
                // Only unexpected exceptions are logged; a MessagingException just goes to
                // onError.
                onError(e)
                logger.warn("Mailbox connection check failed: ", e)
            } finally {
                // store is still null when getStore threw, and closeSafe skips it.
                store?.closeSafe()
            }
        })
    }

    /**
     * Opens store and processes it.
     */
    fun open(process: (Store) -> Unit) {
        var store: Store? = null
        // Unlike check, this runs on the caller's thread and lets connect or process failures
        // propagate after the store is closed.
        try {
            store = getStore(mailbox.protocol.protocolName, mailbox.connectionTimeOut, mailbox.socketTimeOut, AssociationSemantics.getToOne(mailbox.entity, "sslKey"), mailbox.exchangeCompatibilityMode)
            store.connect(this.mailbox.host, this.port, this.mailbox.login, password)
            process(store)
        } finally {
            store?.closeSafe()
        }
    }

    /**
     * Closes store, logging a MessagingException instead of throwing it.
     */
    private fun Store?.closeSafe() {
        try {
            this?.close()
        } catch (e: MessagingException) {
            logger.error("${mailbox.debugString} Can't close store", e)
        }
    }

    /**
     * Creates store.
     */
    private fun getStore(protocol: String, connectionTimeout: Int, socketTimeout: Int, sslKey: Entity?, exchange: Boolean): Store {
        // System properties act as defaults; keys put here override them for this session only.
        val properties = Properties(System.getProperties()).apply {
            // Timeouts are stored in seconds; for example 30 becomes "30000" milliseconds.
            put("mail.$protocol.connectiontimeout", (connectionTimeout * 1000).toString())
            put("mail.$protocol.timeout", (socketTimeout * 1000).toString())
            put("mail.$protocol.starttls.enable", true)
            val socketFactoryKey = "mail.$protocol.ssl.socketFactory"
            val sc: SSLContextFactory = ServiceLocator.getBean("sslContextFactory") as SSLContextFactory
            // The socket factory comes from an SSL context created for the mailbox's sslKey
            // entity, which may be absent.
            val context: SSLContext = sc.createContext(sslKey)
            val socketFactory = context.socketFactory
            put(socketFactoryKey, socketFactory)
            // Exchange compatibility mode turns off PLAIN, NTLM and GSSAPI authentication.
            if (exchange) {
                put("mail.$protocol.auth.plain.disable", true)
                put("mail.$protocol.auth.ntlm.disable", true)
                put("mail.$protocol.auth.gssapi.disable", true)
            }
            put("mail.$protocol.fetchsize", 1048576)
            put("mail.mime.charset", "utf-8")
        }

        // Each call gets its own Session, and the store is handed to the watchdog before connect
        // is called.
        return Session.getInstance(properties, null).getStore(protocol).also {
            mailboxWatchDog.watchFor(it, mailbox)
        }
    }
}
