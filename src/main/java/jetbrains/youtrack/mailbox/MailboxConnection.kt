/*
 * Opens and checks connections to the mail server configured on a stored mailbox. A mailbox with a
 * Microsoft mailbox address is checked through the Office365 connector, and any other mailbox
 * through a JavaMail Store. The store is built in getStore from the mailbox settings, after the
 * outbound connection check, and is handed to the watchdog. A connection check returns a Success
 * or Fail result instead of throwing, either directly or from a job whose callbacks get the
 * outcome. open returns a connected store that the caller must close, and open(process) closes it
 * itself.
 */
package jetbrains.youtrack.mailbox

import java.util.Properties

import javax.mail.MessagingException
import javax.mail.Session
import javax.mail.Store

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.service.mailboxWatchDog
import jetbrains.youtrack.mailbox.source.office365.Office365Api
import jetbrains.youtrack.service.ConnectionToRemoteHostNotAllowedException
import jetbrains.youtrack.service.OutboundConnectionManager
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

import mu.KLogging

class MailboxConnection(private val mailbox: XdMailbox) {

    companion object : KLogging()

    /**
     * Both service getters look the bean up again from ServiceLocator on every access.
     */
    private val mailboxJobProcessor: MailboxJobProcessor
        get() = ServiceLocator.getBean()

    private val office365Connector: Office365Api
        get() = ServiceLocator.getBean()

    fun checkSync(): MailboxConnectionCheckResult {
        return doCheckSync(MailboxCheckConnectionParams.build(mailbox))
    }

    /**
     * Any exception, including a null failure from a `!!` on a missing host, login, tenant id or
     * client id, is caught and turned into a Fail result.
     */
    private fun doCheckSync(params: MailboxCheckConnectionParams): MailboxConnectionCheckResult {
        var store: Store? = null
        try {
            return if (params.msMailboxAddress != null) {
                // A blank or absent secret fails at once, without contacting the service.
                if (params.msClientSecret.isNullOrBlank()) {
                    MailboxConnectionCheckResult.Fail(MessagingException(Localization.missingOffice365Secret()))
                } else {
                    val credentials = Office365Api.MsCredentials(params.msTenantId!!, params.msClientId!!, params.msClientSecret)
                    office365Connector.testConnection(params.msMailboxAddress, credentials)
                    MailboxConnectionCheckResult.Success
                }
            } else {
                // Store is assigned before connect so that the finally block still closes it if
                // connect throws.
                store = getStore(params.host!!, params.protocol, params.connectionTimeout, params.socketTimeout, params.sslKey, params.exchange)
                store.connect(params.host, params.port, params.login!!, params.password)
                MailboxConnectionCheckResult.Success
            }
        } catch (e: Exception) {
            logger.info("Mailbox connection check failed: ${e.message}")
            logger.debug("", e)
            // Exceptions whose message contains one of these certificate validation texts are
            // wrapped with the localized untrusted-certificate message, keeping the original as
            // the cause; all other exceptions are returned unchanged.
            return if (e.message?.contains("PKIX path building failed") == true
                    || e.message?.contains("the trustAnchors parameter must be non-empty") == true
                    || e.message?.contains("the delegates checked the chain successfully") == true) {
                MailboxConnectionCheckResult.Fail(MessagingException(Localization.connectionCertificateUntrusted(), e))
            } else {
                MailboxConnectionCheckResult.Fail(e)
            }
        } finally {
            store?.apply { closeSafe() }
        }
    }

    fun checkAsync(onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        // The parameters are read from the mailbox here, on the calling thread, so the job only
        // works with values captured when checkAsync was called.
        val params = MailboxCheckConnectionParams.build(mailbox)

        val job = object : LocalJob() {
            override fun execute() {
                val result = doCheckSync(params)
                // Exactly one of onSuccess or onError is called, from the job and not from the
                // caller's thread.
                when (result) {
                    is MailboxConnectionCheckResult.Success -> onSuccess()
                    is MailboxConnectionCheckResult.Fail -> onError(result.exception)
                }
            }
        }

        mailboxJobProcessor.submit(job)
    }

    /**
     * The store is closed after process returns or throws; if open itself throws, process is not
     * called.
     */
    fun open(process: (Store) -> Unit) {
        var store: Store? = null
        try {
            store = open()
            process(store)
        } finally {
            store?.apply { closeSafe() }
        }
    }

    /**
     * Settings are read in read-only transactions, but connect runs outside them; the caller owns
     * the returned store and must close it.
     */
    fun open(): Store {
        val store = transactionalReadonly {
            getStore(mailbox.host!!, mailbox.protocol.protocolName, mailbox.connectionTimeOut, mailbox.socketTimeOut, mailbox.sslKey, mailbox.exchangeCompatibilityMode)
        }
        val (host, port) = transactionalReadonly { mailbox.host to mailbox.port }
        val (login, password) = transactionalReadonly { mailbox.login to mailbox.password }
        store.connect(host, port, login, password)
        return store
    }

    private fun getStore(
            host: String,
            protocol: String,
            connectionTimeout: Int,
            socketTimeout: Int,
            sslKey: XdStorageEntry?,
            exchange: Boolean
    ): Store {
        // This throws before any session is created when the host is not allowed.
        val connectionManager = ServiceLocator.getBean<OutboundConnectionManager>()
        if (!connectionManager.isConnectionAllowed(host)) {
            throw ConnectionToRemoteHostNotAllowedException("Connection to $host is not allowed.")
        }

        // The system properties serve as defaults, so the keys set below override them without
        // changing the system properties themselves.
        val props = Properties(System.getProperties())
        // Timeouts are stored in seconds and JavaMail expects milliseconds as strings, so 30
        // becomes "30000".
        props["mail.$protocol.connectiontimeout"] = (connectionTimeout * 1000).toString()
        props["mail.$protocol.timeout"] = (socketTimeout * 1000).toString()
        props["mail.$protocol.compress.enable"] = true
        props["mail.$protocol.starttls.enable"] = true
        // The SSL socket factory is built from sslKey inside a transaction, and it is set whether
        // or not sslKey is null.
        props["mail.$protocol.ssl.socketFactory"] = transactional { MailboxConnectionGetStoreClosure(sslKey)(it) }
        // In Exchange mode the PLAIN, NTLM and GSSAPI authentication mechanisms are switched off.
        if (exchange) {
            props["mail.$protocol.auth.plain.disable"] = true
            props["mail.$protocol.auth.ntlm.disable"] = true
            props["mail.$protocol.auth.gssapi.disable"] = true
        }
        // 1024 * 4096 gives a fetch size of 4194304.
        props["mail.$protocol.fetchsize"] = 1024 * 4096
        props["mail.mime.charset"] = "utf-8"

        val session = Session.getInstance(props, null)
        val store = session.getStore(protocol)

        // The store is registered with the watchdog together with its mailbox before it is
        // connected.
        mailboxWatchDog.watchFor(store, mailbox)

        return store
    }

    /**
     * Holds a copy of the mailbox settings, so a check never reads the entity again after build.
     */
    private class MailboxCheckConnectionParams(
        val protocol: String,
        val connectionTimeout: Int,
        val socketTimeout: Int,
        val sslKey: XdStorageEntry?,
        val exchange: Boolean,
        val login: String?,
        val msMailboxAddress: String?,
        val msClientId: String?,
        val msTenantId: String?,
        val msClientSecret: String?,
        val password: String?,
        val host: String?,
        val port: Int
    ) {
        companion object {
            /**
             * The two fallback queries only run when the mailbox's own secret or password is null,
             * and they take the first matching stored mailbox that has the value set.
             */
            fun build(mailbox: XdMailbox): MailboxCheckConnectionParams {
                return MailboxCheckConnectionParams(
                    mailbox.protocol.protocolName,
                    mailbox.connectionTimeOut,
                    mailbox.socketTimeOut,
                    mailbox.sslKey,
                    mailbox.exchangeCompatibilityMode,
                    mailbox.login,
                    mailbox.microsoftMailboxAddress,
                    mailbox.microsoftClientId,
                    mailbox.microsoftTenantId,
                    // a missing secret is taken from a stored mailbox with the same client id and address
                    mailbox.microsoftClientSecret
                            ?: XdMailbox.query(
                                    XdMailbox::microsoftClientId eq mailbox.microsoftClientId
                                            and (XdMailbox::microsoftMailboxAddress eq mailbox.microsoftMailboxAddress)
                                            and (XdMailbox::microsoftClientSecret ne null)
                            ).firstOrNull()?.microsoftClientSecret,
                    // a missing password is taken from a stored mailbox with the same host and login
                    mailbox.password
                            ?: XdMailbox.query(
                                    XdMailbox::host eq mailbox.host
                                            and (MailboxCheckConnectionParamsLoginClosure eq mailbox.login)
                                            and (XdMailbox::password ne null)
                            ).firstOrNull()?.password,
                    mailbox.host,
                    mailbox.port
                )
            }
        }
    }

}
