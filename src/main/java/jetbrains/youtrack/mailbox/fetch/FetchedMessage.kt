/*
 * Wraps one fetched mail message and works out, when first asked, the values that mail processing
 * reads from it: subject, sender, recipients, date, body text, attachments and whether it is an
 * auto-reply. The lazy properties decode headers, parse the sender through the looked-up
 * FromParser bean and walk the message parts into a shared TextBodyPartsVisitor at most once per
 * instance. The body methods choose between plain text and HTML and remove quoted replies for each
 * sender address with QuoteFilter. They then append the removed quote as a collapsible block and
 * cap the length at MAX_BODY_LENGTH.
 */
package jetbrains.youtrack.mailbox.fetch

import java.util.Locale

import javax.mail.Address
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.internet.InternetAddress

import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.mailbox.Localization
import jetbrains.youtrack.mailbox.getMailRuleContextSnapshot
import jetbrains.youtrack.mailbox.service.FromParser
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.joda.time.DateTimeUtils

/**
 * The default for mindBrackets reads the current mail rule context when the object is built; it is
 * the inverse of doNotDiscardBracketsContents and is passed on to SubjectParser.stripSubject.
 */
class FetchedMessage(val message: Message, val id: String, val mindBrackets: Boolean = !getMailRuleContextSnapshot().doNotDiscardBracketsContents) {
    //lazy-init in order to avoid decoding if not required
    val subject : String by lazy {
        // Reading subject forces rawSubject, so the subject is decoded once even if both are used.
        SubjectParser.stripSubject(rawSubject, mindBrackets)
    }

    val rawSubject : String? by lazy {
        SubjectParser.decodeSubject(message)
    }

    val receivedDate : Long by lazy {
        // Falls back from received date to sent date to the current time, so the value is never
        // null.
        message.receivedDate?.time ?: message.sentDate?.time ?: DateTimeUtils.currentTimeMillis()
    }

    /**
     * Cached at first read, unlike allRecipients, which re-reads the message headers on every
     * access.
     */
    val recipients : List<String> by lazy {
        selectRecipients(message.allRecipients)
    }

    val relatedIds : RelatedMessageIds by lazy {
        RelatedMessageIds(this)
    }

    /**
     * The parts are walked once, on first access; isHtml, hasAttachments, getHtmlText and
     * plainText all read this same visitor's result.
     */
    private val partVisitor : TextBodyPartsVisitor by lazy {
        TextBodyPartsVisitor().also {
            message.traverseParts(it)
        }
    }

    // the bean name is the class simple name with a lower-case first letter
    private val emailFrom : FromParser.ParsedFromEmail by lazy {
        ((ServiceLocator.getBean(FromParser::class.java.simpleName.let { it.take(1).lowercase(Locale.ROOT) + it.drop(1) }) as FromParser)).parse(message)
    }

    //partVisitor is lazy-init struct
    private fun isHtml() = partVisitor.hasHtml()
    private val hasAttachments : Boolean get() = partVisitor.hasAttachment()
    private fun getHtmlText() = dropDoctype(partVisitor.htmlDescription)
    private val plainText : String get() = partVisitor.plainTextDescription

    val fromName : String? get() = emailFrom.fromPersonal

    val fromEmail : String get() = emailFrom.fromEmail

    /**
     * A null array gives an empty list; addresses that are not InternetAddress, and empty address
     * strings, are dropped.
     */
    private fun selectRecipients(addresses: Array<Address>?): List<String> = addresses?.filterIsInstance<InternetAddress>()?.map { it.address }?.filterNot { it.isNullOrEmpty() } ?: emptyList()

    val replyTo: String get() {
        // Uses the first usable Reply-To address and falls back to the parsed sender email.
        return selectRecipients(message.replyTo).firstOrNull() ?: fromEmail
    }

    fun getRecipients(type: Message.RecipientType): String {
        // Returns an empty string when no address of that type exists.
        return selectRecipients(message.getRecipients(type)).joinToString(" ")
    }

    val allRecipients : List<String> get() = selectRecipients(message.allRecipients)

    fun getHtmlTextBody() : String? = formatAsHtml(getHtmlText())?.let { trimMessage(it) }

    fun hasBothPlainTextAndHtml() : Boolean = getHtmlText().isNotEmpty() && plainText.isNotEmpty()

    /**
     * Plain text preference matters only when both forms exist; HTML-only messages always take the
     * HTML path, and every result is cut by trimMessage.
     */
    fun getStrippedTextBody(fromEmails: Set<String>, preferPlainText: Boolean) : String? {
        val body: String? = when {
            hasBothPlainTextAndHtml() -> {
                if (preferPlainText) {
                    getStripedPlainTextBody(fromEmails)
                } else {
                    getStripedHtmlBody(fromEmails)
                }
            }
            isHtml() -> {
                getStripedHtmlBody(fromEmails)
            }
            else -> {
                getStripedPlainTextBody(fromEmails)
            }
        }
        return body?.let { trimMessage(it) }
    }

    fun getBody(preferPlainText: Boolean) : String? {
        val body: String? = when {
            // HTML-only messages ignore preferPlainText and only log a warning.
            hasBothPlainTextAndHtml() -> if (preferPlainText) plainText else getHtmlTextBody()
            isHtml() -> {
                if (preferPlainText) {
                    logger.warn("Requested plain text body, but message $id has only html")
                }
                getHtmlTextBody()
            }
            else -> plainText
        }
        return body?.let { trimMessage(it) }
    }

    /**
     * A 1,000,005-character text becomes its first 1,000,000 characters plus " || " and the
     * localized message, so the result may be slightly over the limit.
     */
    private fun trimMessage(text: String) =
        if (text.length <= MAX_BODY_LENGTH) text
        else text.take(MAX_BODY_LENGTH) + " || " + Localization.messageIsTooLong

    private fun getStripedPlainTextBody(fromEmails: Set<String>): String {
        var body = plainText

        var cutBlock: String? = null

        // Each sender address filters the full plain text, not the already shortened body, and the
        // shortest result wins together with its cut block; if a@x leaves 300 characters and b@y
        // leaves 120, the b@y result is kept.
        for (fromEmail in fromEmails) {
            val filteredResult = QuoteFilter(getMailRuleContextSnapshot().useEmailDelimiter, getMailRuleContextSnapshot().emailDelimiter, getMailRuleContextSnapshot().htmlEmailDelimiter)
                .filter(plainText, fromEmail)
            if (filteredResult.first.length < body.length) {
                body = filteredResult.first
                cutBlock = filteredResult.second
            }
        }

        if (!cutBlock.isNullOrEmpty()) {
            body += inCutBlock(cutBlock)
        }

        return body
    }

    private fun getStripedHtmlBody(fromEmails: Set<String>): String? {
        // When plain text exists, quote filtering runs on it even though HTML is returned; the
        // HTML is lined up with it afterwards.
        var body = if (plainText.isEmpty()) getHtmlText() else plainText

        var cutBlock: String? = null
        for (fromEmail in fromEmails) {
            val filteredResult = QuoteFilter(getMailRuleContextSnapshot().useEmailDelimiter, getMailRuleContextSnapshot().emailDelimiter, getMailRuleContextSnapshot().htmlEmailDelimiter)
                .filter(if (plainText.isEmpty()) getHtmlText() else plainText, fromEmail)

            if (filteredResult.first.length < body.length) {
                body = filteredResult.first
                cutBlock = filteredResult.second
            }
        }

        var result: String?

        if (plainText.isNotEmpty()) {
            // HtmlMatcher splits the HTML into the part that matches the kept text and the rest;
            // the rest replaces the plain-text cut block, so the output keeps the original markup.
            val (text, html) = HtmlMatcher.match(body, getHtmlText())
            cutBlock = html

            result = formatAsHtml(text)

            if (!cutBlock.isNullOrEmpty()) {
                result += formatAsHtml(cutBlock)?.let { inCutBlock(it) }
            }
        } else {
            result = formatAsHtml(body)
            if (!cutBlock.isNullOrEmpty()) {
                result += formatAsHtml(cutBlock)?.let { inCutBlock(it) }
            }
        }

        return result
    }

    /**
     * Only a case-sensitive "<!DOCTYPE" prefix is removed: everything up to and including the
     * first ">" is dropped, then the result is trimmed.
     */
    private fun dropDoctype(text: String): String = if (text.startsWith("<!DOCTYPE")) {
        text.drop(text.indexOf(">") + 1).trim()
    } else {
        text
    }


    /**
     * Texts longer than MAX_BODY_LENGTH get the localized "too big" label instead of ">>>", but
     * the text itself is not shortened here.
     */
    private fun inCutBlock(text: String) = """
            |<summary>
            |${if (text.length > MAX_BODY_LENGTH) Localization.textFragmentTooBig.invoke() else ">>>"}
            |<details>
            |$text
            |</details>
            |</summary>
        """.trimMargin()

    fun getAttachments(usedNames: Set<String>): AttachmentCollectorPartsVisitor {
        // The names are copied so the visitor can add to its own set without changing the
        // caller's; when no attachment was seen, an unused visitor is returned.
        val visitor = AttachmentCollectorPartsVisitor(HashSet(usedNames))
        if (hasAttachments) {
            message.traverseParts(visitor)
        }
        return visitor
    }

    fun toDebugString(): String {
        // A sender that fails to parse shows as "?" so a debug string can still be built.
        val from = try {
            fromEmail
        } catch (e: MessagingException) {
            "?"
        }
        return "[$id:<$from>]"
    }

    /**
     * The checks short-circuit in the order listed; a header matches when any of its values
     * satisfies the predicate, and headers listed without a closure use headerMatches' default
     * predicate.
     */
    val isAutoReply: Boolean get() = (headerMatches(message, "From", FetchedMessageIsAutoReplyFromClosure)
            || headerMatches(message, "Auto-Submitted", FetchedMessageIsAutoReplyAutoSubmittedClosure)
            || headerMatches(message, "Precedence", FetchedMessageIsAutoReplyPrecedenceClosure)
            || headerMatches(message, "X-Precedence", FetchedMessageIsAutoReplyXPrecedenceClosure)
            || headerMatches(message, "X-Autorespond")
            || headerMatches(message, "X-Autogenerated", FetchedMessageIsAutoReplyAutogeneratedClosure)
            || headerMatches(message, "X-FC-MachineGenerated", FetchedMessageIsAutoReplyMachineGeneratedClosure)
            || headerMatches(message, "X-Mail-Autoreply")
            || headerMatches(message, "X-Autoreply")
            || headerMatches(message, "X-QQ-AUTO-REPLY")
            || headerMatches(message, "X-POST-MessageClass", FetchedMessageIsAutoReplyMessageClassClosure)
            || headerMatches(message, "Delivered-To", FetchedMessageIsAutoReplyDeliveredToClosure)
            || headerMatches(message, "Content-Type", FetchedMessageIsAutoReplyContentTypeClosure)
            || headerMatches(message, "Reporting-MTA")
            || headerMatches(message, "Subject", FetchedMessageIsAutoReplySubjectClosure)
            || headerMatches(message, "X-Mailer", FetchedMessageIsAutoReplyMailerClosure)
            )


    /**
     * Runs the closure, given this message and toFilter, inside a read-only transaction.
     */
    fun getFromEmails(toFilter: String?) : Set<String> =
        transactionalReadonly(FetchedMessageGetFromEmailsClosure(toFilter, this))

    private fun formatAsHtml(input: String?) =
        if (!input.isNullOrEmpty()) {
            // Multiline mode removes each line holding only spaces or tabs, with LF or CRLF
            // endings; null or empty input is returned unchanged.
            input.replace("(?m)^[ \t]*\r?\n".toRegex(), "")
        } else {
            input
        }

    fun headerMatches(message: Message, header: String, predicate: (String) -> Boolean = FetchedMessageHeaderMatchesClosure): Boolean =
        message.getHeader(header)?.any(predicate) ?: false

    companion object : KLogging() {
        /**
         * Counted in characters of the body string.
         */
        const val MAX_BODY_LENGTH = 1_000_000
    }
}
