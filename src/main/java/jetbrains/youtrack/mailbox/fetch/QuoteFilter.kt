/*
 * Splits an email body into the new reply text and the quoted text it answers, and returns them as
 * a pair. LineSequence first cuts the text into lines. When delimiter mode is on and the first
 * line holds a delimiter, it splits that line around the delimiter and emits the delimiter as a
 * line of its own. filter then looks for cut points in order: a configured delimiter, a
 * Thunderbird-style header on the first line, and a Gmail-style header line. Last, it trims
 * trailing blank lines. The helpers only read the shared line list.
 */
package jetbrains.youtrack.mailbox.fetch

/**
 * htmlDelimiter defaults to delimiter, and LineSequence tests it before delimiter when splitting
 * the first line.
 */
class QuoteFilter(val useDelimiter: Boolean = false, val delimiter: String = "", val htmlDelimiter: String = delimiter) {
    fun filter(text: String, email: String): Pair<String, String> {
        val strings = LineSequence(text).toList()

        if (text.isEmpty() || strings.isEmpty()) {
            return Pair("", "")
        }

        var firstLine = 0
        // firstLine until lastLine (exclusive) is the kept message and quoteStart until quoteEnd
        // is the quote; -1 means not found.
        var lastLine = strings.size
        var signatureStart = -1
        var quoteStart = -1
        var quoteEnd = -1

        // The loop runs from the bottom up, so signatureStart ends at the topmost line made only
        // of dashes: lines "a", "--", "b", "-" give 1.
        for (i in strings.indices.reversed()) {
            val string = strings[i].trim()

            if ("-+".toRegex().matches(string)) {
                signatureStart = i
            }
        }

        // end bounds only the Thunderbird and Gmail quote checks; the Gmail scan below still
        // visits every line.
        val end = if (signatureStart >= 0) signatureStart else strings.size

        var delimiterFound = false

        if (useDelimiter) {
                for (i in strings.indices) {
                    if (strings[i].contains(delimiter)) {
                        lastLine = i
                        quoteStart = i
                        // The quote runs to the end of the text, less any trailing blank lines.
                        quoteEnd = skipEmptyLines(strings, strings.size)
                        delimiterFound = true
                        break
                    }
                }
        }

        if (isThunderbirdStyleReply(strings, end, email)) {
            // The quote sits on top here, so the kept message starts at the first line after the
            // quote block.
            firstLine = skipThunderbirdQuote(strings, end)

            quoteStart = 0
            quoteEnd = firstLine
        }
        for (i in firstLine..strings.size - 1) {
            if (isGmailStyleReply(strings, i, end, email)) {
                // If a delimiter was already found, both ranges end at whichever comes first, the
                // delimiter line or this header, and quoteEnd keeps its earlier value.
                if (delimiterFound) {
                    lastLine = Math.min(lastLine, i)
                    quoteStart = Math.min(lastLine, i)
                } else {
                    lastLine = i
                    quoteStart = i
                    quoteEnd = skipEmptyLines(strings, strings.size)
                }
                break
            }
        }

        lastLine = skipEmptyLines(strings, lastLine)

        // If nothing was cut from either end, the original text comes back unchanged. Otherwise
        // the lines are rebuilt, each ending in a newline.
        if (firstLine <= 0 && lastLine >= strings.size) {
            return Pair(text, "")
        }
        val filtered = StringBuilder()
        appendRange(filtered, strings, firstLine, lastLine)
        val resultMessage = filtered.toString()
        if (quoteStart != -1) {
            val quoteSb = StringBuilder()
            appendRange(quoteSb, strings, quoteStart, quoteEnd)
            return Pair(resultMessage, quoteSb.toString())
        } else {
            return Pair(resultMessage, "")
        }
    }

    private fun mildCheckLine(strings: List<String>, line: Int, str: String): Boolean {
        if (line < strings.size) {
            val string = strings[line]
            if (string.contains(str)) {
                return true
            }
        }

        return false
    }

    /**
     * A header holding "<" may have its address wrapped onto the next line, so the next line is
     * joined to it before the "<email>" test. The ":" test uses only the line itself.
     */
    private fun isReplyLine(strings: List<String>, i: Int, email: String): Boolean {
        var string = strings[i]
        if (i + 1 < strings.size) {
            if (string.contains("<")) {
                string += strings[i + 1]
            }
        }

        return string.contains("<" + email + ">") || strings[i].endsWith(":")
    }

    /**
     * Matches when sFrom is on line i and sSubject is on one of the nine lines after it; lines
     * past the end count as no match.
     */
    private fun isFromSubjectReply(strings: List<String>, i: Int, sFrom: String, sSubject: String): Boolean {
        var subjectFound = false
        for (k in 1..10 - 1) {
            subjectFound = subjectFound || mildCheckLine(strings, i + k, sSubject)
        }

        return mildCheckLine(strings, i, sFrom) && subjectFound
    }

    /**
     * Lines after begin and before end must be blank or start with ">", a tab or four spaces. For
     * a header with "<", the caller passes i + 1, so the wrapped line is skipped as well.
     */
    private fun isTheRestStrictQuotes(strings: List<String>, begin: Int, end: Int): Boolean {
        var theRestStrictQuotes = true

        for (i in begin + 1..end - 1) {
            val string = strings[i]
            if (!string.isBlank()) {
                if (!string.startsWith(">") && !string.startsWith("\t") && !string.startsWith("    ")) {
                    theRestStrictQuotes = false
                    break
                }
            }
        }
        return theRestStrictQuotes
    }


    private fun isTheRestMildQuotes(strings: List<String>, end: Int): Boolean {
        for (i in 1..end - 1) {
            val trim = strings[i].trim()
            if (trim.isNotEmpty()) {
                return trim.startsWith(">")
            }
        }
        return false
    }

    /**
     * Moves past lines that start with ">" or are blank and stops at the first other line. The
     * result is that line's index, or end if there is none.
     */
    private fun skipThunderbirdQuote(strings: List<String>, end: Int): Int {
        var i = 1
        while (i < end) {
            if (!strings[i].startsWith(">")) {
                if (strings[i].trim().isNotEmpty()) {
                    break
                }
            }
            ++i
        }
        return i
    }

    //Simple match with quotes after top reply
    private fun isGmailStyleReply(strings: List<String>, i: Int, end: Int, email: String): Boolean {
        return isReplyLine(strings, i, email) && isTheRestStrictQuotes(strings, if (strings[i].contains("<")) i + 1 else i, end) ||
                isFromSubjectReply(strings, i, "From", "Subject") ||
                isFromSubjectReply(strings, i, "Von", "Betreff") ||
                isFromSubjectReply(strings, i, "De", "Object") ||
                isFromSubjectReply(strings, i, "От", "Тема")
    }

    //Simple match with quotes begining on the second line
    private fun isThunderbirdStyleReply(strings: List<String>, end: Int, email: String): Boolean {
        return isReplyLine(strings, 0, email) && isTheRestMildQuotes(strings, end)

    }

    private fun appendRange(sb: StringBuilder, strings: List<String>, i: Int, lastLine: Int) {
        for (l in i..lastLine - 1) {
            val string = strings[l]

            sb.append(string)
            sb.append("\n")
        }
    }

    /**
     * Steps the exclusive bound back over trailing lines that trim to empty or to "=20", stopping
     * at the first other line.
     */
    private fun skipEmptyLines(strings: List<String>, lastLine: Int): Int {
        var lastLineLocal = lastLine

        for (l in lastLineLocal - 1 downTo 0) {
            val string = strings[l].trim()

            if (string == "" || string == "=20") {
                lastLineLocal = l
            } else
                break
        }
        return lastLineLocal
    }


    /**
     * The iterator is built once in init, so the sequence can be walked only once.
     */
    inner class LineSequence(source: String) : Sequence<String> {
        private val delimiterValue: String?
        val strings: Iterator<String>
        val shouldInsertDelimiter: Boolean

        init {
            // dropLastWhile removes the empty strings that trailing newlines leave at the end.
            val lines = source.split("\\r?\\n".toRegex()).dropLastWhile(String::isEmpty).toTypedArray()
            if (useDelimiter && lines.isNotEmpty()) {
                if (lines[0].contains(htmlDelimiter)) {
                    shouldInsertDelimiter = true
                    delimiterValue = htmlDelimiter
                    strings = lines[0].split(htmlDelimiter).iterator()
                } else if (lines[0].contains(delimiter)) {
                    shouldInsertDelimiter = true
                    delimiterValue = delimiter
                    strings = lines[0].split(delimiter).iterator()
                } else {
                    shouldInsertDelimiter = false
                    delimiterValue = null
                    strings = lines.iterator()
                }
            } else {
                shouldInsertDelimiter = false
                delimiterValue = null
                strings = lines.iterator()
            }
        }

        var delimited = false
        override fun iterator(): Iterator<String> {
            return object : Iterator<String> {
                override fun hasNext(): Boolean {
                    return strings.hasNext()

                }

                /**
                 * Each call flips delimited. Odd calls return the next piece, and even calls
                 * return the delimiter without consuming a piece, so "a|b" yields "a", the
                 * delimiter, "b".
                 */
                override fun next(): String {
                    delimited = !delimited
                    return if (shouldInsertDelimiter && !delimited) delimiter else strings.next()
                }
            }
        }

    }
}
