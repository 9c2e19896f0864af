/*
 * Holds one mailbox's connection settings for the code running inside execute, copied once in a
 * read-only transaction so that callers can read them without touching the entity. Each property
 * is a threadLocal delegate with a private setter, so only execute fills and clears them. Nested
 * execute calls reuse the settings already set by the outer call.
 */
package jetbrains.youtrack.mailbox

import jetbrains.youtrack.core.threadLocal
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.mailbox.persistence.XdMailProtocol
import jetbrains.youtrack.mailbox.persistence.XdMailbox

import org.springframework.stereotype.Component

@Component
class MailboxContext {
    var threadRunningInContext by threadLocal(false)
        private set

    var mailbox by threadLocal<XdMailbox?>(null)
        private set

    var cloudDefault by threadLocal(false)
        private set
    var host by threadLocal<String?>(null)
        private set
    var port by threadLocal<Int?>(null)
        private set
    var login by threadLocal<String?>(null)
        private set
    var password by threadLocal<String?>(null)
        private set
    var protocol by threadLocal<XdMailProtocol?>(null)
        private set
    var connectionTimeOut by threadLocal<Int?>(null)
        private set
    var socketTimeOut by threadLocal<Int?>(null)
        private set
    var url by threadLocal<String?>(null)
        private set
    var debugString by threadLocal<String?>(null)
        private set

    var microsoftMailboxAddress by threadLocal<String?>(null)
        private set
    var microsoftClientSecret by threadLocal<String?>(null)
        private set
    var microsoftClientId by threadLocal<String?>(null)
        private set
    var microsoftTenantId by threadLocal<String?>(null)
        private set

    fun <T> execute(mailbox: XdMailbox, lambda: () -> T): T {
        // A nested call runs the lambda at once and keeps the outer mailbox's values, even if a
        // different mailbox is passed; it also skips the finally block, so only the outermost call
        // clears the state.
        if (threadRunningInContext) return lambda()

        try {
            // The flag is set before the copy so that, if reading the entity fails, the finally
            // block still resets the flag and any values already copied.
            threadRunningInContext = true
            transactionalReadonly {
                this.mailbox = mailbox

                cloudDefault = mailbox.cloudDefault
                host = mailbox.host
                port = mailbox.port
                login = mailbox.login
                password = mailbox.password
                protocol = mailbox.protocol
                connectionTimeOut = mailbox.connectionTimeOut
                socketTimeOut = mailbox.socketTimeOut
                url = mailbox.url

                microsoftMailboxAddress = mailbox.microsoftMailboxAddress
                microsoftClientSecret = mailbox.microsoftClientSecret
                microsoftClientId = mailbox.microsoftClientId
                microsoftTenantId = mailbox.microsoftTenantId

                // This log prefix is built from the entity id and the url copied just above, in
                // the form "[id:url]: ".
                debugString = "[${mailbox.entity.toIdString()}:$url]: "
            }
            return lambda()
        } finally {
            this.mailbox = null

            threadRunningInContext = false

            cloudDefault = false
            host = null
            port = null
            login = null
            password = null
            protocol = null
            connectionTimeOut = null
            socketTimeOut = null
            url = null

            microsoftMailboxAddress = null
            microsoftClientSecret = null
            microsoftClientId = null
            microsoftTenantId = null

            debugString = null
        }
    }

}
