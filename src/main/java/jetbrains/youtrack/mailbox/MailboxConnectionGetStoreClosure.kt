/*
 * Builds an SSL socket factory from the key given at construction; the session argument is
 * ignored, and each call creates a new SSL context.
 */
package jetbrains.youtrack.mailbox

import javax.net.ssl.SSLSocketFactory

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.createSSLContext

internal class MailboxConnectionGetStoreClosure(private val sslKey: XdStorageEntry?) : (TransientStoreSession) -> SSLSocketFactory {

    override fun invoke(session: TransientStoreSession): SSLSocketFactory {
        return createSSLContext(sslKey).socketFactory
    }

}
