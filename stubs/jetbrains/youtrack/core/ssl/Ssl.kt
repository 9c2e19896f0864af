// Stand-in for YouTrack core's SSL keys and contexts: a stored key store gives the client key; servers are trusted as below.
package jetbrains.youtrack.core.ssl

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdProperty
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class XdStorageEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdStorageEntry>("StorageEntry", TransientStoreContainer)

    var name by xdRequiredStringProp()
    var storeType by xdStringProp()
    var password by xdStringProp()
    var content: ByteArray by XdProperty(null, ByteArray(0))
}

private object TrustAll : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}

/** Servers are trusted by the JVM's trust store, or all of them if JVM system property `jetbrains.youtrack.ssl.trustAll` is true. */
fun createSSLContext(key: XdStorageEntry? = null): SSLContext {
    val keyManagers = key?.let {
        val password = it.password?.toCharArray() ?: CharArray(0)
        val store = KeyStore.getInstance(it.storeType ?: "PKCS12").apply { load(it.content.inputStream(), password) }
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }.keyManagers
    }
    val trustManagers: Array<TrustManager>? = if (System.getProperty("jetbrains.youtrack.ssl.trustAll").toBoolean()) arrayOf(TrustAll) else null
    return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
}
