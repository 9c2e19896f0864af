/*
 * Wraps a JavaMail Part and forwards every Part method to it unchanged. Reads return whatever the
 * wrapped part returns. Writes, such as headers, content, data handler, description, disposition
 * and file name, change the wrapped part itself, so the wrapper and the original stay in step. The
 * wrapper keeps no state of its own beyond the reference in part.
 */
package jetbrains.youtrack.mailbox.fetch

import java.io.InputStream
import java.io.OutputStream
import java.util.Enumeration
import javax.activation.DataHandler
import javax.mail.Header
import javax.mail.Multipart
import javax.mail.Part

/**
 * The wrapped part is public, so callers can reach the original instance directly.
 */
class AlternativeSubpart(val part: Part) : Part {

    override fun addHeader(name: String, value: String) {
        part.addHeader(name, value)
    }

    override fun getAllHeaders(): Enumeration<Header> {
        return part.allHeaders
    }

    override fun getContent(): Any {
        return part.content
    }

    override fun getContentType(): String {
        return part.contentType
    }

    override fun getDataHandler(): DataHandler {
        return part.dataHandler
    }

    override fun getDescription() = part.description

    override fun getDisposition() = part.disposition

    override fun getFileName() = part.fileName

    override fun getHeader(name: String) = part.getHeader(name)

    override fun getInputStream(): InputStream = part.inputStream

    override fun getLineCount() = part.lineCount

    override fun getMatchingHeaders(names: Array<String>): Enumeration<Header> {
        return part.getMatchingHeaders(names)
    }

    override fun getNonMatchingHeaders(names: Array<String>): Enumeration<Header> {
        return part.getNonMatchingHeaders(names)
    }

    override fun getSize() = part.size

    override fun isMimeType(mimeType: String) = part.isMimeType(mimeType)

    override fun removeHeader(name: String) {
        part.removeHeader(name)
    }

    override fun setContent(multipart: Multipart) {
        part.setContent(multipart)
    }

    /**
     * Both setContent overloads pass their arguments through as given, including the MIME type
     * string.
     */
    override fun setContent(content: Any, type: String) {
        part.setContent(content, type)
    }

    override fun setDataHandler(dataHandler: DataHandler) {
        part.dataHandler = dataHandler
    }

    override fun setDescription(description: String) {
        part.description = description
    }

    override fun setDisposition(disposition: String) {
        part.disposition = disposition
    }

    override fun setFileName(fileName: String) {
        part.setFileName(fileName)
    }

    override fun setHeader(name: String, value: String) {
        part.setHeader(name, value)
    }

    override fun setText(text: String) {
        part.setText(text)
    }

    override fun writeTo(out: OutputStream) {
        part.writeTo(out)
    }

}
