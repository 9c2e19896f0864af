/*
 * Collects the text of one message's body parts as a visitor walks them. Plain text goes through
 * FlowedMessageDecoder.deflow into one buffer, and HTML goes into another. The attachment flag
 * only records that some attachment part was seen. Callers read the trimmed descriptions after the
 * walk and call reset before reusing the visitor.
 */
package jetbrains.youtrack.mailbox.fetch

import javax.mail.Part

class TextBodyPartsVisitor : MessagePartsVisitor {
    private val htmlDescriptionBuilder = StringBuilder()
    private val plainTextDescriptionBuilder = StringBuilder()
    private var hasAttachment = false

    override fun visitPlainText(part: Part) {
        val content = FlowedMessageDecoder.deflow(part)
        plainTextDescriptionBuilder.append(content)
    }

    override fun visitHtmlText(part: Part) {
        val content = part.content as String
        // True only while nothing has been collected yet.
        val firstPart = htmlDescriptionBuilder.isEmpty() && plainTextDescriptionBuilder.isEmpty()
        // Later inline HTML parts that are not AlternativeSubpart go, after a blank line, into
        // every buffer that already holds text, the plain-text one included.
        if (Part.INLINE == part.disposition && !firstPart && part !is AlternativeSubpart) {
            if (htmlDescriptionBuilder.isNotEmpty()) {
                htmlDescriptionBuilder.append('\n')
                htmlDescriptionBuilder.append('\n')
                htmlDescriptionBuilder.append(content)
            }

            if (plainTextDescriptionBuilder.isNotEmpty()) {
                plainTextDescriptionBuilder.append('\n')
                plainTextDescriptionBuilder.append('\n')
                plainTextDescriptionBuilder.append(content)
            }
        } else {
            htmlDescriptionBuilder.append(content)
        }
    }

    override fun visitAttachment(part: Part) {
        hasAttachment = true
    }

    override fun reset() {
        htmlDescriptionBuilder.setLength(0)
        plainTextDescriptionBuilder.setLength(0)
        hasAttachment = false
    }

    val htmlDescription: String
        get() = htmlDescriptionBuilder.toString().trim()

    val plainTextDescription: String
        get() = plainTextDescriptionBuilder.toString().trim()

    fun hasAttachment(): Boolean = hasAttachment

    /**
     * Checks the untrimmed buffer, so whitespace-only HTML counts here even though htmlDescription
     * would be empty.
     */
    fun hasHtml(): Boolean = htmlDescriptionBuilder.isNotEmpty()
}
