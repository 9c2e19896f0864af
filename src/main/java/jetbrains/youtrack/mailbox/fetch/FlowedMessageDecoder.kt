package jetbrains.youtrack.mailbox.fetch

import javax.mail.Part
import javax.mail.internet.ContentType

/**
 * Decodes text/plain parts sent with format=flowed (RFC 3676): joins soft line breaks back into paragraphs.
 */
object FlowedMessageDecoder {

    fun deflow(part: Part): String {
        val text = part.content as String
        val contentType = ContentType(part.contentType)
        if (!"flowed".equals(contentType.getParameter("format"), ignoreCase = true)) {
            return text
        }
        return deflow(text, "yes".equals(contentType.getParameter("delsp"), ignoreCase = true))
    }

    fun deflow(text: String, delSp: Boolean): String {
        val lines = ArrayList<String>()
        var paragraph: StringBuilder? = null
        var paragraphDepth = 0
        for (rawLine in text.split("\r\n", "\n")) {
            // quote depth, then the space-stuffing space
            var depth = 0
            while (depth < rawLine.length && rawLine[depth] == '>') depth++
            var line = rawLine.substring(depth)
            if (line.startsWith(" ")) line = line.substring(1)
            // a line ending with a space is continued by the next one, except the signature separator
            val flowed = line.endsWith(" ") && line != "-- "

            if (paragraph != null && depth != paragraphDepth) {
                lines.add(paragraph.toString())
                paragraph = null
            }
            if (paragraph == null) {
                paragraph = StringBuilder(if (depth > 0) ">".repeat(depth) + " " else "")
                paragraphDepth = depth
            }
            paragraph.append(if (flowed && delSp) line.dropLast(1) else line)
            if (!flowed) {
                lines.add(paragraph.toString())
                paragraph = null
            }
        }
        paragraph?.let { lines.add(it.toString()) }
        return lines.joinToString("\n")
    }
}
