// Stand-in for YouTrack's outgoing mail API: message builder, persisted mail jobs, the notification provider and mail extension points.
package jetbrains.youtrack.api.notifications

import jetbrains.youtrack.core.persistent.XdChannel
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.sending.MailingService
import jetbrains.youtrack.notifications.sending.mailingService
import jetbrains.youtrack.persistent.replyToEmail
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntityType
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import javax.mail.internet.InternetAddress

class MailSendListener(val onSuccess: (Array<String>, String) -> Unit, val onFailure: (Exception) -> Unit)

/** Collects a message and sends it; the listener, if any, hears the recipients and Message-ID, or the failure. */
class MailMessageBuilder(private val listener: MailSendListener? = null) {
    private var service: MailingService = mailingService
    private var sender: InternetAddress? = null
    private val recipients = mutableMapOf<String, MutableList<InternetAddress>>()
    private var mailSubject = ""
    private var plainText = ""
    private var htmlText = ""
    private val customHeaders = LinkedHashMap<String, String>()

    fun setService(service: MailingService) { this.service = service }
    fun setFrom(email: String, personal: String?) { sender = InternetAddress(email, personal, "UTF-8") }
    fun addTo(email: String, personal: String?) = add("To", email, personal)
    fun addCc(email: String, personal: String?) = add("Cc", email, personal)
    fun addBcc(email: String, personal: String?) = add("Bcc", email, personal)
    fun setSubject(subject: String) { mailSubject = subject }
    fun setText(plain: String, html: String) { plainText = plain; htmlText = html }
    fun setBody(plain: String, html: String) = setText(plain, html)
    fun addCustomHeader(name: String, value: String) { customHeaders[name] = value }
    fun addCustomHeaders(headers: Map<String, String>) = customHeaders.putAll(headers)

    private fun add(kind: String, email: String, personal: String?) {
        recipients.getOrPut(kind) { mutableListOf() } += InternetAddress(email.trim(), personal, "UTF-8")
    }

    fun send() {
        val messageId = try {
            service.send(sender ?: InternetAddress(service.from), recipients, mailSubject, plainText, htmlText, customHeaders)
        } catch (e: Exception) {
            listener?.onFailure?.invoke(e) ?: throw e
            return
        }
        listener?.onSuccess?.invoke(recipients.values.flatten().map { it.address }.toTypedArray(), messageId)
    }
}

/** A notification ready to go; persist() sends it (a failure is logged, as a queued job's would be). */
class NotificationPersistJob(private val send: () -> Unit) {
    fun persist() = try {
        send()
    } catch (e: Exception) {
        logger.warn(e) { "Failed to send a notification" }
    }

    companion object : KLogging()
}

interface SendingEmailController {
    fun trySendMail(relatedIssue: XdIssue?, fromPersonal: String?, fromEmail: String, to: String, cc: String?, bcc: String?,
                    subject: String, body: String, headers: Map<String, String>)
}

interface ThreadingEmailController {
    /** Adds the headers that put a message about [issue] in its e-mail thread; returns the Message-ID. */
    fun includeInEmailThread(issue: XdIssue, headers: MutableMap<String, String>): String
}

val threadingEmailController: ThreadingEmailController
    get() = ServiceLocator.getBean("threadingEmailController") as ThreadingEmailController

interface ChannelNotificationExtension {
    fun getChannelType(): XdEntityType<XdChannel>

    fun defineThreadSubject(container: XdProjectDocument, recipient: XdUser): String?

    fun getReplyToEmail(container: XdProjectDocument): String?
}

/** The sender and Reply-To addresses of notifications. */
@Component("notificationProvider")
class NotificationProvider {
    @Autowired(required = false)
    private var extensions: List<ChannelNotificationExtension> = emptyList()

    fun getFromEmailFor(project: XdProject?): String = mailingService.from

    fun getFromPersonalFor(project: XdProject?): String? = "YouTrack"

    /** The extension of the channel (e-mail, ...) that [issue] came by, if any. */
    fun getChannelExtension(issue: XdIssue): ChannelNotificationExtension? =
        issue.channel?.let { channel -> extensions.firstOrNull { it.getChannelType().entityClass.isInstance(channel) } }

    fun getReplyToEmail(issue: XdIssue?, project: XdProject?): String? =
        issue?.let { getChannelExtension(it)?.getReplyToEmail(it) } ?: project?.replyToEmail
}

val notificationProvider: NotificationProvider
    get() = ServiceLocator.getBean("notificationProvider") as NotificationProvider
