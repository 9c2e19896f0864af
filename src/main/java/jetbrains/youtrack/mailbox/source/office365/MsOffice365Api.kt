/*
 * Talks to the Microsoft identity platform and Microsoft Graph over HTTP to get an app-only token,
 * list message ids per folder, download raw MIME, delete messages and list mail folders. Each call
 * builds a URL from a configurable base with percent-encoded path segments, sets a bearer header
 * and sends it through one shared, lazily created HTTP client. JSON replies pass through the read
 * helper, which closes the response and turns non-JSON or error bodies into MessagingException.
 * Callers get a token from getToken and pass it to the listing and fetch methods. deleteMessage
 * instead resolves its own token and folder from the mailbox and mailRuleContextSnapshot.
 */
package jetbrains.youtrack.mailbox.source.office365

import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.mailbox.mailRuleContextSnapshot
import jetbrains.youtrack.mailbox.mailboxContext
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.source.office365.Office365Api.MsCredentials
import mu.KLogging
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpDelete
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils
import org.springframework.web.util.UriUtils
import java.io.ByteArrayInputStream
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Properties
import javax.mail.MessagingException
import javax.mail.Session
import javax.mail.internet.MimeMessage

class MsOffice365Api : Office365Api {

    companion object : KLogging() {
        @JvmField
        val timeout: Long = java.lang.Long.parseLong(System.getProperty("jetbrains.youtrack.mailbox.office365.timeout", "15"))
        /**
         * These are getters, so the configuration is looked up again on every access rather than
         * cached.
         */
        val loginUrl get() = ConfigurationParameter.getParameter("jetbrains.youtrack.mailbox.office365.loginUrl", "https://login.microsoftonline.com")
        val graphUrl get() = ConfigurationParameter.getParameter("jetbrains.youtrack.mailbox.office365.graphUrl", "https://graph.microsoft.com")
    }

    private val objectMapper = ObjectMapper()
    /**
     * The client is built on first use by MsOffice365ApiHttpClientClosure; Kotlin's default lazy
     * is synchronized, so concurrent first calls still share one instance.
     */
    private val httpClient: CloseableHttpClient by lazy(MsOffice365ApiHttpClientClosure)

    /**
     * Returns normally only if the token request and a one-message listing both succeed; any
     * failure surfaces as the exception thrown by read, and the parsed ids are discarded.
     */
    override fun testConnection(mailbox: String, credentials: MsCredentials) {
        val token = this.getToken(credentials)
        // The backslash keeps the OData parameter literal as "$top" instead of a Kotlin template;
        // format then fills the %s with the encoded mailbox.
        val testEndpoint = "$graphUrl/v1.0/users/%s/messages?\$top=1"
        val testUri = testEndpoint.format(mailbox.getEncoded())
        val request = HttpGet(URI.create(testUri))
        request.setHeader("Authorization", "Bearer $token")
        httpClient.execute(request).read<MsMessageIds>()
    }

    /**
     * Uses the client-credentials grant with the .default scope, so the token carries the
     * application permissions of the registration; id and secret are trimmed to drop stray
     * whitespace.
     */
    override fun getToken(credentials: MsCredentials): String {
        val tokenEndpoint = "$loginUrl/%s/oauth2/v2.0/token"
        val tokenURI = tokenEndpoint.format(credentials.tenantId.getEncoded())
        val params = listOf(
                BasicNameValuePair("client_id", credentials.clientId.trim()),
                BasicNameValuePair("client_secret", credentials.clientSecret.trim()),
                BasicNameValuePair("scope", "https://graph.microsoft.com/.default"),
                BasicNameValuePair("grant_type", "client_credentials"))
        val request = HttpPost(URI.create(tokenURI))
        request.entity = UrlEncodedFormEntity(params)
        val container = httpClient.execute(request).read<MsAccessTokenContainer>()
        return container.accessToken
    }

    /**
     * Sends one delta request per folder and merges the ids into one set, so an id returned for
     * several folders is kept once; an empty folder list yields an empty set.
     */
    override fun getMessagesIds(token: String, folders: List<String>): HashSet<MsMessageId> {
        val messagesIds = HashSet<MsMessageId>()
        folders.forEach { currentFolderId ->
            val deltaEndpoint = "$graphUrl/v1.0/users/%s/mailFolders/%s/messages/delta?\$select=id,internetMessageId&\$orderby=receivedDateTime+desc"
            val deltaUri = deltaEndpoint.format(
                    mailboxContext.microsoftMailboxAddress.getEncoded(),
                    currentFolderId.getEncoded())
            val request = HttpGet(URI.create(deltaUri))
            request.setHeader("Authorization", "Bearer $token")
            // Asks Graph to return up to 512 items per page.
            request.setHeader("Prefer", "odata.maxpagesize=512")
            messagesIds.addAll(httpClient.execute(request).read<MsMessageIds>().ids)
        }
        return messagesIds
    }

    /**
     * The body bytes are parsed as MIME without checking the status code, and the two session
     * properties travel with the returned message.
     */
    override fun getMessage(messageId: MsMessageId, token: String): MimeMessage {
        val mimeContentEndpoint = "$graphUrl/v1.0/users/%s/messages/%s/\$value"
        val mimeContentUri = mimeContentEndpoint.format(
                mailboxContext.microsoftMailboxAddress.getEncoded(),
                messageId.id)
        val request = HttpGet(URI.create(mimeContentUri))
        request.setHeader("Authorization", "Bearer $token")
        val response = httpClient.execute(request)
        logger.debug("Fetched message ${messageId.id.takeLast(25)} content, ${response.statusLine.statusCode}, ${response.statusLine.reasonPhrase}")
        val properties = Properties()
        properties.setProperty("isOffice365", "true")
        properties.setProperty("externalMessageId", messageId.id)
        val session = Session.getInstance(properties)
        return MimeMessage(session, ByteArrayInputStream(EntityUtils.toByteArray(response.entity)))
    }

    /**
     * The folder comes from mailRuleContextSnapshot and must be set, or the non-null assertion
     * throws before any request is sent.
     */
    override fun deleteMessage(messageId: String, mailbox: XdMailbox): String {
        val token = handleMsOfficeAuth(mailbox)
        val handler = MicrosoftFoldersHandler(mailbox)
        val folderId = mailRuleContextSnapshot.folder!!.let {
            handler.findTargetFolderId(token, it)
        }
        val deleteEndpoint = "$graphUrl/v1.0/users/" +
                mailbox.microsoftMailboxAddress.getEncoded() + "/mailFolders/" + folderId.getEncoded() + "/messages/" + messageId.getEncoded()
        val request = HttpDelete(URI.create(deleteEndpoint))
        request.setHeader("Authorization", "Bearer $token")
        return httpClient.execute(request).read<String>()
    }

    /**
     * A null parentId lists the mailbox's top-level folders, otherwise the children of parentId;
     * hidden folders are included, at most 100 per request, and each folder gets its full path
     * built from parentName.
     */
    override fun getSubFolders(token: String, parentId: String?, parentName: String?, mailbox: String?): Set<MsFolder> {
        val foldersEndpoint = if (parentId == null) "$graphUrl/v1.0/users/" + mailbox.getEncoded() +
                "/mailFolders/?\$select=id,displayName,childFolderCount&includeHiddenFolders=true&\$top=100" else
            "$graphUrl/v1.0/users/" + mailbox.getEncoded() +
                    "/mailFolders/" + parentId + "/childFolders/?\$select=id,displayName,childFolderCount&includeHiddenFolders=true&\$top=100"
        val request = HttpGet(URI.create(foldersEndpoint))
        request.setHeader("Authorization", "Bearer $token")
        return httpClient.execute(request).read<MsFolders>().folders.toHashSet().onEach { it.defineFullPath(parentName) }
    }


    /**
     * Closes the response on every path through use. Only the media type before ";" is compared,
     * so "application/json; charset=utf-8" is accepted. When mapping fails, it tries the token
     * endpoint's error_description and then Graph's error.message, and keeps only the first line.
     */
    private inline fun <reified T : Any> CloseableHttpResponse.read(): T {
        this.use {
            // A 204 with no body is mapped from its status text, for example "204 No Content",
            // instead of from a body.
            if (this.entity == null && this.statusLine.statusCode == 204) {
                return objectMapper.readValue(this.statusLine.statusCode.toString() + " " + this.statusLine.reasonPhrase, T::class.java)
            } else {
                val stringContent = EntityUtils.toString(this.entity)
                val contentType = this.getFirstHeader("Content-Type").value
                return if (contentType.split(";").first() != "application/json") {
                    logger.error("Unexpected response received from Ms Graph API:\n$stringContent")
                    throw MessagingException(stringContent.take(200))
                } else try {
                    objectMapper.readValue(stringContent, T::class.java)
                } catch (e: JsonMappingException) {
                    val tree = objectMapper.readTree(stringContent)
                    val error = tree.get("error_description")?.asText() ?: tree.get("error")?.get("message")?.asText()
                    if (error != null) {
                        throw MessagingException(error.lines().first())
                    } else {
                        logger.error("Unexpected response received from Ms Graph API:\n$stringContent")
                        throw MessagingException(stringContent.take(200))
                    }
                }
            }
        }
    }

    /**
     * Null becomes an empty string; the value is trimmed and encoded as one path segment, so " a
     * b/c" becomes "a%20b%2Fc".
     */
    private fun String?.getEncoded() = UriUtils.encodePathSegment(this?.trim() ?: "", StandardCharsets.UTF_8.name())

}
