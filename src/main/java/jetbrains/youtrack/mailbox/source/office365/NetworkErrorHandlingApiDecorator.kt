/*
 * Wraps another Office365Api, by default a new MsOffice365Api, and registers it as the
 * office365Api bean. Every call is forwarded to the wrapped API through invokeSafe. Exceptions of
 * a listed network type, or a subclass of one, are rethrown as MessagingException with a "Network
 * error" prefix and the original as cause. All other exceptions pass through unchanged.
 */
package jetbrains.youtrack.mailbox.source.office365

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.mail.MessagingException

import jetbrains.youtrack.mailbox.persistence.XdMailbox

import mu.KLogging

import org.apache.http.conn.HttpHostConnectException
import org.springframework.stereotype.Component

@Component("office365Api")
class NetworkErrorHandlingApiDecorator(private val api: Office365Api = MsOffice365Api()) : Office365Api {
    override fun testConnection(mailbox: String, credentials: Office365Api.MsCredentials) = invokeSafe { api.testConnection(mailbox, credentials) }

    override fun getToken(credentials: Office365Api.MsCredentials): String = invokeSafe { api.getToken(credentials) }

    override fun getMessagesIds(token: String, folders: List<String>) = invokeSafe { api.getMessagesIds(token, folders) }

    override fun deleteMessage(messageId: String, mailbox: XdMailbox) = invokeSafe { api.deleteMessage(messageId, mailbox) }

    override fun getMessage(messageId: MsMessageId, token: String) = invokeSafe { api.getMessage(messageId, token) }

    override fun getSubFolders(token: String, parentId: String?, parentName: String?, mailbox: String?) =
        invokeSafe { api.getSubFolders(token, parentId, parentName, mailbox) }

    /**
     * Returns the block's result as is; only the exception path changes behaviour.
     */
    private fun <R> invokeSafe(block: () -> R) = try {
        block()
    } catch (e: Exception) {
        // isAssignableFrom also matches subclasses, so a java.net.ConnectException counts as a
        // network error because it extends SocketException.
        val isNetworkError = NETWORK_ERRORS.any { it.isAssignableFrom(e.javaClass) }
        when (isNetworkError) {
            true -> throw MessagingException("Network error: ${e.message}", e)
            else -> throw e
        }
    }

    companion object : KLogging() {
        /**
         * These types are checked against the thrown exception's own class only, never against its
         * cause.
         */
        private val NETWORK_ERRORS = setOf(
            HttpHostConnectException::class.java,
            SocketException::class.java,
            UnknownHostException::class.java,
            SocketTimeoutException::class.java
        )
    }
}
