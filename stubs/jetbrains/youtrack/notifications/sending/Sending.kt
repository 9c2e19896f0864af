// Stand-in for YouTrack's notification sending: rendering of case templates, SMTP mailing (javax.mail), Message-IDs and helpers.
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.plugin.IPlainTextUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.MailSendListener
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import mu.KLogging
import org.jsoup.Jsoup
import org.jsoup.nodes.TextNode
import org.springframework.stereotype.Component
import java.util.Date
import java.util.Properties
import java.util.UUID
import javax.mail.Message
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

open class NotificationHeaderImpl(private val id: String) : NotificationHeader {
    override fun getValue(): String = id
}

/** Sends mail by SMTP to the server that the system properties jetbrains.youtrack.smtp.host/port name, from jetbrains.youtrack.smtp.from. */
class MailingService {
    /**
     * Here the SMTP host, port and sender come from JVM system properties, and mail goes out with
     * no login or TLS. YouTrack instead takes its SMTP settings from the server's notification
     * settings.
     */
    val host: String get() = System.getProperty("jetbrains.youtrack.smtp.host", "localhost")

    val from: String get() = System.getProperty("jetbrains.youtrack.smtp.from", "youtrack@localhost")

    /** Sends the message; returns its Message-ID. */
    fun send(from: InternetAddress, recipients: Map<String, List<InternetAddress>>, subject: String, text: String, html: String,
             headers: Map<String, String>): String {
        val session = Session.getInstance(Properties().apply {
            put("mail.smtp.host", host)
            put("mail.smtp.port", System.getProperty("jetbrains.youtrack.smtp.port", "25"))
        })
        val message = object : MimeMessage(session) {
            override fun updateMessageID() {
                if (getHeader("Message-ID") == null) setHeader("Message-ID", messageIdUtils.generateId())
            }
        }
        message.setFrom(from)
        val types = mapOf("To" to Message.RecipientType.TO, "Cc" to Message.RecipientType.CC, "Bcc" to Message.RecipientType.BCC)
        recipients.forEach { (kind, addresses) -> message.setRecipients(types.getValue(kind), addresses.toTypedArray()) }
        message.setSubject(subject, "UTF-8")
        message.sentDate = Date()
        if (html.isEmpty() || html == text) message.setText(text, "UTF-8")
        else message.setContent(MimeMultipart("alternative",
            MimeBodyPart().apply { setText(text, "UTF-8") }, MimeBodyPart().apply { setText(html, "UTF-8", "html") }))
        headers.forEach { (name, value) -> message.setHeader(name, value) }
        Transport.send(message)
        return message.getHeader("Message-ID")[0]
    }
}

val mailingService = MailingService()

object MailSendListenerFactory {
    fun createContainerAwareListener(onSuccess: (Array<String>, String) -> Unit, onFailure: (Exception) -> Unit) =
        MailSendListener(onSuccess, onFailure)

    fun createContainerAwareListener(onSuccess: (Array<String>) -> Unit, onFailure: (Exception) -> Unit) =
        MailSendListener({ recipients, _ -> onSuccess(recipients) }, onFailure)
}

val mailSendListenerFactory = MailSendListenerFactory

object MessageIdUtils {
    fun generateId() = "<yt.${UUID.randomUUID()}@youtrack>"

    /** Whether the id (with or without angle brackets) is one that generateId made. */
    fun isYoutrackObsoleteMessageId(id: String) = id.trim('<', '>').let { it.startsWith("yt.") && it.endsWith("@youtrack") }
}

val messageIdUtils = MessageIdUtils

@Component("plainTextUtil")
class PlainTextUtil : IPlainTextUtil {
    /** The text of [html], a line break after each block and at `<br>`, a link's address after its text. */
    override fun toPlainText(html: String): String = Jsoup.parse(html).body().apply {
        select("a[href]").filter { it.text() != it.attr("href") }.forEach { it.appendText(" (${it.attr("href")})") }
        select("br").forEach { it.replaceWith(TextNode("\n")) }
        allElements.filter { it.isBlock }.forEach { it.appendText("\n") }
    }.wholeText().trim()
}

val plainTextUtil: IPlainTextUtil get() = ServiceLocator.getBean("plainTextUtil") as IPlainTextUtil

abstract class NotificationJob(val id: String) {
    abstract fun sendNotification(): Boolean

    open fun getContentInfo() = ""

    open fun getReasonInfo() = ""

    open fun getRecipientInfo() = ""

    protected fun logSuccess() = logger.info { "Notification $id ${getContentInfo()} ${getReasonInfo()} sent to ${getRecipientInfo()}" }

    protected fun logFailure(e: Exception) = logger.warn(e) { "Notification $id ${getContentInfo()} to ${getRecipientInfo()} failed" }

    companion object : KLogging()
}

/**
 * Renders templates (resources under notifications/): `${name}` and `${name.property}` take the data's values,
 * `<#if name>...</#if>` keeps its text when the value is set and not false (a line break after either tag goes with it),
 * `<#include "file">` inserts a template.
 * A first line `Subject: ...` is the subject; the rest is the body.
 */
object NotificationRenderer {
    private val include = Regex("""<#include "([^"]+)">""")
    /**
     * Only three template forms are understood here, unlike YouTrack, which renders these
     * templates with FreeMarker. Directives other than `<#if>` and `<#include>`, `<#else>`, and
     * built-ins such as `${name?html}` stay in the output as plain text. An `<#if>` nested in
     * another ends the outer block at the first `</#if>`. A missing value prints as empty text,
     * where FreeMarker fails the rendering.
     */
    private val condition = Regex("""<#if (\w+)>\n?(.*?)</#if>\n?""", RegexOption.DOT_MATCHES_ALL)
    private val variable = Regex("""\$\{(\w+)((?:\.\w+)*)}""")

    /** The subject and body of [case] for [data]. */
    fun render(case: NotificationCase, data: NotificationData): Pair<String, String> {
        val subject = render(case.getTemplateId(NotificationComponentType.EMAIL_SUBJECT), data.values)
        val body = render(case.getTemplateId(NotificationComponentType.EMAIL_BODY), data.values)
        return (subject.lines().first().takeIf { it.startsWith(SUBJECT) }?.removePrefix(SUBJECT) ?: subject).trim() to
            (if (body.startsWith(SUBJECT)) body.substringAfter('\n') else body).trim()
    }

    private fun render(templateId: String, values: Map<String, Any?>): String {
        val text = condition.replace(load(templateId)) { if (values[it.groupValues[1]].let { v -> v != null && v != false }) it.groupValues[2] else "" }
        return variable.replace(text) { match ->
            match.groupValues[2].split('.').drop(1).fold(values[match.groupValues[1]]) { value, name -> value?.let { read(it, name) } }?.toString().orEmpty()
        }
    }

    private fun load(templateId: String): String =
        (javaClass.getResource("/notifications/$templateId")?.readText() ?: error("No notification template $templateId"))
            .let { text -> include.replace(text) { load(it.groupValues[1]).trimEnd() } }

    private fun read(value: Any, name: String): Any? {
        val target = if (value is Entity) value.toXd<XdEntity>() else value
        val suffix = name.replaceFirstChar { it.uppercase() }
        return target.javaClass.methods.firstOrNull { it.parameterCount == 0 && it.name in setOf("get$suffix", "is$suffix", name) }?.invoke(target)
    }

    private const val SUBJECT = "Subject:"
}
