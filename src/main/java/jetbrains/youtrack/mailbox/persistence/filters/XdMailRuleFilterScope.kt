/*
 * Defines which part of a fetched message a mail-rule filter reads. Each scope constant maps to a
 * text extractor: the subject, the stripped body as plain text, or both joined by a newline.
 */
package jetbrains.youtrack.mailbox.persistence.filters

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.mailRuleContextSnapshot
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

import org.jsoup.Jsoup

class XdMailRuleFilterScope(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdMailRuleFilterScope>("MailRuleFilterScope", TransientStoreContainer) {
        val SUBJECT by enumField{}
        val SUBJECT_AND_BODY by enumField{}
        val BODY by enumField{}
    }

    /**
     * Recomputed on each read, and any constant other than the three listed throws
     * IllegalStateException.
     */
    val extractText: (FetchedMessage) -> String get() {
        return when (this) {
            SUBJECT -> extractSummary
            BODY -> extractBody
            // For a subject "Hi" and body text "Text", this yields "Hi\nText".
            SUBJECT_AND_BODY -> fun(message: FetchedMessage): String {
                return extractSummary(message) + "\n" + extractBody(message)
            }
            else -> throw IllegalStateException()
        }
    }
}

private val extractSummary = { message: FetchedMessage -> message.subject }

/**
 * Gets the stripped body using the sender addresses found with the snapshot's to value and its
 * plainTextDescription, treats a null result as empty, then parses it as HTML with Jsoup and keeps
 * only the text.
 */
private val extractBody = { message: FetchedMessage ->
  val strippedTextBody = message.getStrippedTextBody(
    message.getFromEmails(mailRuleContextSnapshot.to),
    mailRuleContextSnapshot.plainTextDescription
  ) ?: ""
  Jsoup.parse(strippedTextBody).text()
}
