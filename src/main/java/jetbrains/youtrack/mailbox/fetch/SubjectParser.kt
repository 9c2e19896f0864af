package jetbrains.youtrack.mailbox.fetch

import javax.mail.Message
import javax.mail.internet.MimePart
import javax.mail.internet.MimeUtility

/**
 * Decodes and normalises message subjects, and finds issue ids of the form "<short name>-<number>"
 * in them.
 */
object SubjectParser {
    private const val PARSE_DASH = 0
    private const val PARSE_NUMBER_HEAD = 1
    private const val PARSE_NUMBER_TAIL = 2
    private const val FINISH = 3

    fun decodeSubject(message: Message): String? {
        // With a null delimiter only the first Subject header is returned. A message without one
        // yields null.
        val rawValue = (message as MimePart).getHeader("Subject", null) ?: return null
        // Encoded words glued together with no whitespace between them are decoded chunk by chunk
        // instead of as one string.
        return if (rawValue.contains("?==?")) {
            try {
                val resultBuilder = StringBuilder()
                var subjectLeftovers = rawValue
                var index = subjectLeftovers.indexOf("?==?")
                while (index != -1) {
                    index += 2  // keep the closing "?=" of the encoded word in this chunk
                    val encodedChunk = subjectLeftovers.substring(0, index)
                    val unfolded = MimeUtility.unfold(encodedChunk)
                    val decoded = MimeUtility.decodeText(unfolded)
                    resultBuilder.append(decoded)
                    // The rest now begins with the "=?" of the next encoded word.
                    subjectLeftovers = subjectLeftovers.substring(index)
                    index = subjectLeftovers.indexOf("?==?")
                }
                // Whatever follows the last glued pair, plain text included, is decoded as it is.
                resultBuilder.append(MimeUtility.decodeText(MimeUtility.unfold(subjectLeftovers)))
                resultBuilder.toString().also { logDecodedSubject(message, rawValue, it) }
            } catch (e: Exception) {
                // Any failure in the chunked path falls back to decoding the whole header at once.
                // That result is not logged.
                FetchedMessage.logger.warn("Custom subject parsing failed, falling back to default", e)
                MimeUtility.decodeText(MimeUtility.unfold(rawValue))
            }
        } else {
            MimeUtility.decodeText(MimeUtility.unfold(rawValue)).also { logDecodedSubject(message, rawValue, it) }
        }
    }

    private fun logDecodedSubject(message: Message, rawValue: String, subject: String) {
        // Logs only when decoding changed the text.
        if (rawValue != subject) {
            FetchedMessage.logger.debug("[Message] ${message.messageId} Raw subject is $rawValue")
            FetchedMessage.logger.debug("[Message] ${message.messageId} Subject decoded as $subject")
        }
    }

    /**
     * Matches "Re:", "Fwd:", "Fw:" and counted forms like "Re[2]:" in any case. replace removes
     * every occurrence, not only a leading one.
     */
    private val REPLY_REGEXP = Regex("(?:Re|Fwd|Fw)(?:\\[\\d+])?:", RegexOption.IGNORE_CASE)

    /**
     * Returns the first "<short name>-<digits>" bounded on both sides by a non-alphanumeric char
     * or the string edge. The match ignores case, but the result keeps the subject's case. For
     * "PRJ" and "Re: prj-12: crash" it returns "prj-12", while "xprj-12" and "prj-12a" give null.
     */
    fun getSubjectIssueId(projectShortName: String?, subject: String?): String? {
        if (subject.isNullOrEmpty() || projectShortName.isNullOrEmpty()) {
            return null
        }
        val lowerSubject = subject.lowercase()
        val lowerShortName = projectShortName.lowercase()
        val projectIdLength = projectShortName.length
        var pos = lowerSubject.indexOf(lowerShortName)
        while (pos >= 0) {
            // a match should either occur at the beginning of the subject,
            // or there must be a non-alphanumeric character in front of it
            if (pos > 0 && Character.isLetterOrDigit(subject[pos - 1])) {
                // we'll have to try another match of the short name
                pos = lowerSubject.indexOf(lowerShortName, pos + projectIdLength)
                continue
            }

            // now we're at the head of a potential match
            var state = PARSE_DASH
            var subjectPosAt = pos + projectIdLength
            // Returns -1 past the end. -1 is neither a dash nor a digit, and isLetterOrDigit
            // rejects it, so an id that ends the subject still matches.
            fun nextChar() = if (subjectPosAt < subject.length) subject[subjectPosAt].code else -1

            while (state < FINISH) {
                val ch = nextChar()
                when (state) {
                    PARSE_DASH -> when (ch) {
                        '-'.code -> {
                            state = PARSE_NUMBER_HEAD
                            subjectPosAt += 1
                        }
                        else -> {
                            // what we've discovered is not a potential match anymore
                            state = FINISH
                        }
                    }
                    PARSE_NUMBER_HEAD -> when (ch) {
                        in '0'.code..'9'.code -> {
                            state = PARSE_NUMBER_TAIL
                            subjectPosAt += 1
                        }
                        else -> {
                            // what we have discovered is not a potential match anymore
                            state = FINISH
                        }
                    }
                    PARSE_NUMBER_TAIL -> when (ch) {
                        in '0'.code..'9'.code -> subjectPosAt += 1
                        else -> {
                            // if we have a match, check that issue number is terminated by a non-alphanumeric char
                            if (!Character.isLetterOrDigit(ch)) {
                                return subject.substring(pos, subjectPosAt)
                            }
                            state = FINISH
                        }
                    }
                }
            }
            // what we've found there are not a potential match, let's continue
            pos = lowerSubject.indexOf(lowerShortName, subjectPosAt)
        }
        return null
    }

    /**
     * Null or empty input gives "". With discardBracketsContent, "Re: [PRJ] Fw: Crash" becomes
     * "Crash".
     */
    fun stripSubject(subject: String?, discardBracketsContent: Boolean): String {
        if (subject.isNullOrEmpty()) {
            return ""
        }
        var subj = REPLY_REGEXP.replace(subject, "")
        if (discardBracketsContent) {
            subj = stripBrackets(subj)
        }
        return subj.trim()
    }

    /**
     * Removes each balanced [...], nested ones included, so "x[a[b]c]y" gives "xy". An unclosed
     * '[' and the text after it are kept.
     */
    private fun stripBrackets(input: String): String {
        // The one-element array lets stripBracketsPart move the shared scan position.
        val offset = intArrayOf(0)
        val builder = StringBuilder()
        do {
            val open = input.indexOf('[', offset[0])
            if (open != -1) {
                if (offset[0] < open) {
                    // append everything before open in this frame
                    builder.append(input.substring(offset[0], open))
                }
                // enter nested
                offset[0] = open + 1
                val innerBuilder = stripBracketsPart(input, offset)
                // A value below input.length means the nested call stopped on a matching ']',
                // which is skipped here. Otherwise no ']' was found.
                if (offset[0] < input.length) {
                    offset[0]++
                } else {
                    // if close == -1, append nested and opening '['
                    builder.append('[').append(innerBuilder)
                }
            } else {
                builder.append(input.substring(offset[0]))
                offset[0] = input.length
            }
        } while (offset[0] < input.length)
        return builder.toString()
    }

    /**
     * Returns the text of the current bracket level. outOffset is left on its closing ']', or at
     * input.length when there is none.
     */
    private fun stripBracketsPart(input: String, outOffset: IntArray): StringBuilder {
        val builder = StringBuilder()
        var open: Int = 0
        var close: Int = 0
        do {
            // find next pair of brackets
            open = input.indexOf('[', outOffset[0])
            close = input.indexOf(']', outOffset[0])
            if (open != -1 && close != -1 && open < close) {
                if (outOffset[0] < open) {
                    // append everything before open in this frame
                    builder.append(input.substring(outOffset[0], open))
                }
                // enter nested, get its content and return
                outOffset[0] = open + 1
                val innerBuilder = stripBracketsPart(input, outOffset)

                if (outOffset[0] < input.length) {
                    // got close in nested part, skip past it
                    outOffset[0]++
                } else {
                    // if close == -1, append nested and opening '['
                    builder.append('[').append(innerBuilder.toString())
                }
            } else if (close != -1) {
                // got close, return
                outOffset[0] = close
            } else {
                // no bracket, append everything till end and return
                builder.append(input.substring(outOffset[0]))
                outOffset[0] = input.length
            }
        } while (outOffset[0] < input.length && outOffset[0] != close)
        return builder
    }
}
