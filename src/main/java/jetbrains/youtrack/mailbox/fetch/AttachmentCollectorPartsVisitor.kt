/*
 * Collects the attachment parts of an email message as issue attachments, each with a unique file
 * name. The visitor starts from the names already in use. For each attachment or inline part, or a
 * part without a disposition, it picks the first free name from createName. It then stores the
 * content and keeps the MIME type and the Content-ID.
 */
package jetbrains.youtrack.mailbox.fetch

import java.util.ArrayList
import java.util.Locale
import javax.mail.Part
import javax.mail.internet.MimeUtility
import jetbrains.youtrack.persistent.XdIssueAttachment
import mu.KLogging
import org.apache.commons.io.FilenameUtils
import org.apache.commons.io.IOUtils
import org.apache.commons.io.output.CountingOutputStream
import org.apache.commons.io.output.NullOutputStream

class AttachmentCollectorPartsVisitor(usedNames: Set<String>) : MessagePartsVisitor {

    /**
     * Copied so that names added here do not change the caller's set.
     */
    private val usedNames = HashSet<String>(usedNames)
    private val mutableAttachments: MutableList<XdIssueAttachment> = ArrayList()

    val attachments: List<XdIssueAttachment> get() = mutableAttachments

    override fun visitAttachment(part: Part) {
        val disposition = part.disposition
        // A disposition is null when the part has no Content-Disposition header, so such parts are
        // collected too.
        if (disposition == null ||
                disposition.equals(Part.ATTACHMENT, ignoreCase = true) ||
                disposition.equals(Part.INLINE, ignoreCase = true)) {
            mutableAttachments.add(createAttachment(part))
        }
    }

    /**
     * Only the collected list is cleared; names taken earlier stay reserved, so later attachments
     * still avoid them.
     */
    override fun reset() {
        mutableAttachments.clear()
    }

    private fun createAttachment(part: Part): XdIssueAttachment {
        // For example, "Image/PNG; name=a.png" becomes "image/png".
        val mimeType = part.contentType?.split(";")?.first()?.split(" ")?.first()?.lowercase(Locale.ROOT)
        // Tries index 0, 1, 2 and so on until createName gives a name not in usedNames.
        var i = 0
        while (true) {
            val name = createName(part, i)
            if (!usedNames.contains(name)) {
                usedNames.add(name)
                logger.debug("Adding attachment [$name]")

                val counter = CountingOutputStream(NullOutputStream())
                part.inputStream.use { IOUtils.copyLarge(it, counter) }
                // Asks the part for a new input stream; the stream read above has already been
                // used up.
                val attachment = XdIssueAttachment.new(part.inputStream) {
                    this.nameAndExtension = name
                    this.mimeType = mimeType
                    // Index 0 gives the name before any number is added to make it unique.
                    this.originalName = createName(part, 0)
                }

                val contentIdHeaders = part.getHeader("Content-ID")
                if (contentIdHeaders != null && contentIdHeaders.isNotEmpty()) {
                    val contentId = contentIdHeaders[0]
                    // For example, the header "<img1@host>" is stored as "img1@host".
                    if (!contentId.isNullOrEmpty() && contentId.startsWith("<") && contentId.endsWith(">")) {
                        attachment.contentId = contentId.drop(1).dropLast(1)
                    }
                }
                return attachment
            }
            i++
        }
    }

    /**
     * For example, "report.pdf" with index 2 gives "report2.pdf". A text part without a file name
     * gives "Original Email"; with index 1 it gives "Original Email1", and an HTML part gives
     * "Original Email1.html".
     */
    fun createName(part: Part, index: Int): String {
        // The file name is decoded from MIME-encoded words; a missing name becomes an empty
        // string.
        var name = MimeUtility.decodeText(part.fileName ?: "")
        if (name.isNullOrEmpty()) {
            var baseName = if (part.isMimeType("text/*")) "Original Email" else "Attachment"
            if (index > 0) {
                baseName += index
            }
            name = baseName
            if (part.isMimeType("text/html")) {
                name += ".html"
            }
        } else if (index > 0) {
            val namePart = FilenameUtils.getBaseName(name) + index
            val extension = FilenameUtils.getExtension(name)
            name = "$namePart.$extension"
        }
        return name
    }

    companion object : KLogging()
}
