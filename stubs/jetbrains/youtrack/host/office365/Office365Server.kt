// Stand-in for Microsoft's token endpoint and the mail part of Microsoft Graph that `MsOffice365Api` calls, on plain HTTP:
// mail is `.eml` files under <dir>/<mailbox address>/<folder>/ (a directory per mail folder, child folders inside it).
package jetbrains.youtrack.host.office365

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Gives a token for [clientId] and [clientSecret] (any tenant), and serves the mailboxes under [dir] to its holders. */
class Office365Server(val dir: File, port: Int, var clientId: String, var clientSecret: String) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val json = ObjectMapper()

    /** The base of both the login and the Graph URL. */
    val url get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                exchange.handle()
            } catch (e: Exception) {
                exchange.send(500, error("InternalServerError", e.toString()))
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** Puts the message [mime] into [folder] (`Inbox`, `Inbox/Child`) of [mailbox]; its file is returned. */
    fun put(mailbox: String, folder: String, mime: String): File =
        File(File(dir, mailbox), folder).apply { mkdirs() }.resolve("${UUID.randomUUID()}.eml").apply { writeText(mime) }

    override fun close() = server.stop(0)

    private fun HttpExchange.handle() {
        val path = requestURI.path.split("/").filter { it.isNotEmpty() }
        val query = requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        when {
            requestMethod == "POST" && path.drop(1) == listOf("oauth2", "v2.0", "token") -> token()
            // Only $top is read from the query; other OData options are ignored and no
            // @odata.nextLink is returned, whereas Graph pages long results with a next link.
            path.size > 3 && path[0] == "v1.0" && path[1] == "users" -> graph(File(dir, path[2]), path.drop(3), query["\$top"]?.toInt() ?: Int.MAX_VALUE)
            else -> send(404, error("NotFound", "No such resource"))
        }
    }

    /** The client-credentials grant. */
    private fun HttpExchange.token() {
        val form = String(requestBody.readBytes()).split("&").associate {
            URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8)
        }
        // Only the grant type, client id and secret are checked; the scope that Microsoft's v2.0
        // client-credentials request requires is not.
        if (form["grant_type"] != "client_credentials" || form["client_id"] != clientId || form["client_secret"] != clientSecret) {
            send(401, mapOf("error" to "invalid_client", "error_description" to "The client id or the client secret is wrong"))
        } else {
            val token = UUID.randomUUID().toString().also { tokens += it }
            // The token is kept for the server's lifetime and never expires despite expires_in,
            // whereas a Microsoft token stops working after its lifetime.
            send(200, mapOf("token_type" to "Bearer", "expires_in" to 3600, "access_token" to token))
        }
    }

    private fun HttpExchange.graph(mailbox: File, path: List<String>, top: Int) {
        val get = requestMethod == "GET"
        when {
            requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens ->
                send(401, error("InvalidAuthenticationToken", "The access token is missing or unknown"))
            !mailbox.isDirectory -> send(404, error("ErrorInvalidUser", "No mailbox ${mailbox.name}"))
            get && path == listOf("messages") -> send(200, ids(mailbox.walk().filter { it.name.endsWith(".eml") }, mailbox, top))
            get && path == listOf("mailFolders") -> send(200, folders(mailbox, mailbox, top))
            get && path.size == 3 && path[0] == "mailFolders" && path[2] == "childFolders" ->
                send(200, folders(file(mailbox, path[1]), mailbox, top))
            // Each delta call returns every message now in the folder and no @odata.deltaLink,
            // while Graph's delta returns only changes since the last delta link.
            get && path.size == 4 && path[0] == "mailFolders" && path.drop(2) == listOf("messages", "delta") ->
                send(200, ids(file(mailbox, path[1]).listFiles()!!.asSequence().filter { it.name.endsWith(".eml") }, mailbox, top))
            get && path.size == 3 && path[0] == "messages" && path[2] == "\$value" ->
                send(200, file(mailbox, path[1]).readBytes(), "text/plain")
            requestMethod == "DELETE" && path.size == 4 && path[0] == "mailFolders" && path[2] == "messages" ->
                if (file(mailbox, path[3]).delete()) send(204, null) else send(404, error("ErrorItemNotFound", "No message ${path[3]}"))
            else -> send(404, error("NotFound", "No such resource"))
        }
    }

    /** Folders and messages are named by their path under the mailbox's directory. */
    private fun id(file: File, mailbox: File) = Base64.getUrlEncoder().withoutPadding().encodeToString(file.relativeTo(mailbox).invariantSeparatorsPath.toByteArray())

    private fun file(mailbox: File, id: String) = File(mailbox, String(Base64.getUrlDecoder().decode(id)))

    private fun folders(parent: File, mailbox: File, top: Int) = mapOf("value" to parent.listFiles()!!.filter { it.isDirectory }.sorted().take(top).map {
        mapOf("id" to id(it, mailbox), "displayName" to it.name, "childFolderCount" to it.listFiles()!!.count { child -> child.isDirectory })
    })

    /** Newest first; a message without a Message-ID gets one. */
    private fun ids(messages: Sequence<File>, mailbox: File, top: Int) = mapOf("value" to messages.sortedByDescending { it.lastModified() }.take(top).map {
        val header = it.readText().substringBefore("\r\n\r\n").substringBefore("\n\n")
        val internetMessageId = Regex("(?im)^Message-ID:\\s*(<[^>]+>)").find(header)?.groupValues?.get(1) ?: "<${it.nameWithoutExtension}@office365.localhost>"
        mapOf("id" to id(it, mailbox), "internetMessageId" to internetMessageId)
    }.toList())

    private fun error(code: String, message: String) = mapOf("error" to mapOf("code" to code, "message" to message))

    private fun HttpExchange.send(status: Int, body: Any?, type: String = "application/json; charset=utf-8") {
        if (body == null) return sendResponseHeaders(status, -1)
        val bytes = body as? ByteArray ?: json.writeValueAsBytes(body)
        responseHeaders.set("Content-Type", type)
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }
}

/** Arguments: the mail directory, the port (8443), the client id (`client`) and the client secret (`secret`). */
fun main(args: Array<String>) {
    val server = Office365Server(File(args[0]), args.getOrNull(1)?.toInt() ?: 8443, args.getOrElse(2) { "client" }, args.getOrElse(3) { "secret" })
    println("Office 365 replacement on ${server.url}, mail under ${server.dir.absolutePath}")
}
