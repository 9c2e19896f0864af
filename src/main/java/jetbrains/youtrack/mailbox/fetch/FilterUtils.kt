package jetbrains.youtrack.mailbox.fetch

class FilterUtils {

    /**
     * Returns (body, quote). When nothing is cut, the body is the original text unchanged;
     * otherwise both parts are rebuilt with "\n" after each line.
     */
    fun filter(text: String, email: String): Pair<String, String> {

        // Trailing empty strings are dropped, so "a\n\n" yields one line.
        val lines = text.split("\\r?\\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (text.isEmpty() || lines.isEmpty()) {
            return Pair("", "")
        }

        var firstNotBlackListedLine = 0
        var lastLine = lines.size
        var signatureStartLine = -1
        var firstQuotedLine = -1
        var lastQuotedLine = -1

        // Walking backwards leaves the smallest index of a dash-only line, so the first such line
        // wins.
        for (i in lines.indices.reversed()) {
            val line = lines[i].trim()
            if (line.matches("\\-+".toRegex())) {
                signatureStartLine = i
            }
        }

        // fall back to end of document if signature is not found
        val end = if (signatureStartLine >= 0) signatureStartLine else lines.size

        if (isThunderbirdStyleReply(lines, end, email)) {
            firstNotBlackListedLine = skipThunderbirdQuote(lines, end)
            firstQuotedLine = 0
            lastQuotedLine = firstNotBlackListedLine
        }

        // scan for first black listed line
        for (i in firstNotBlackListedLine..lines.size - 1) {
            if (isGmailStyleReply(lines, i, end, email)) {
                lastLine = i
                firstQuotedLine = i
                // The quote runs from the header to the last non-blank line of the whole message,
                // ignoring the signature bound, and it replaces any Thunderbird quote found
                // earlier.
                lastQuotedLine = skipEmptyLines(lines, lines.size)
                break
            }
        }

        // cut excessive white-spaces
        lastLine = skipEmptyLines(lines, lastLine)

        // build resulting text
        return if (!(firstNotBlackListedLine > 0 || lastLine < lines.size)) {
            // Nothing was trimmed from either end, so the input is returned verbatim.
            Pair(text, "")
        } else {
            var res: StringBuilder = StringBuilder()
            appendRange(res, lines, firstNotBlackListedLine, lastLine)
            val first = res.toString()
            if (firstQuotedLine != -1) {
                res = StringBuilder()
                appendRange(res, lines, firstQuotedLine, lastQuotedLine)
                Pair(first, res.toString())
            } else {
                Pair(first, "")
            }
        }
    }

    private fun mildCheckLine(lines: Array<String>, i: Int, rule: String): Boolean {
        return (i < lines.size && lines[i].contains(rule))
    }

    /**
     * A header containing "<" may wrap the address onto the next line, so both lines are joined
     * before looking for "<to>". Any line ending in ":" also counts.
     */
    private fun isReplyLine(lines: Array<String>, i: Int, to: String): Boolean {
        var line = lines[i]
        if (i + 1 < lines.size && line.contains("<"))
            line += lines[i + 1]
        return line.contains("<" + to + ">") || lines[i].endsWith(":")
    }

    /**
     * True when line i contains fromTxt and any of the next NEAR_LINES_ALLOWED lines contains
     * subjectTxt. mildCheckLine turns out-of-range indices into false.
     */
    private fun isFromSubjectReply(lines: Array<String>, i: Int, fromTxt: String, subjectTxt: String): Boolean {
        val isFromLine = mildCheckLine(lines, i, fromTxt)
        var isSubjectNear = false
        var f = 1
        while (f <= NEAR_LINES_ALLOWED) {
            isSubjectNear = isSubjectNear || mildCheckLine(lines, i + f, subjectTxt)
            f++
        }
        return isFromLine && isSubjectNear
    }

    /**
     * Each line strictly between begin and end must be blank or start with ">", a tab or four
     * spaces. An empty range, e.g. end <= begin + 1, yields true.
     */
    private fun isTheRestStrictQuotes(lines: Array<String>, begin: Int, end: Int): Boolean {
        var isInQuote = true
        for (i in begin + 1..end - 1) {
            if (lines[i].isBlank() || lines[i].startsWith(">") || lines[i].startsWith("\t") || lines[i].startsWith("    ")) {
            } else {
                isInQuote = false
                break
            }
        }
        return isInQuote
    }

    /**
     * Only the first non-blank line after begin decides: true if it starts with ">", false if it
     * does not or if no such line exists.
     */
    private fun isTheRestMildQuotes(lines: Array<String>, begin: Int, end: Int): Boolean {
        for (i in begin + 1..end - 1) {
            val line = lines[i].trim()
            if (line.length > 0) {
                if (line.startsWith(">")) {
                    return true
                }
                return false
            }
        }
        return false
    }

    /**
     * Returns the first line from index 1 that is neither quoted nor blank. If every line is, it
     * returns end, but never less than 1.
     */
    private fun skipThunderbirdQuote(lines: Array<String>, end: Int): Int {
        for (i in 1..end - 1) {
            if (lines[i].startsWith(">") || lines[i].trim().length == 0) {

            } else {
                return i
            }
        }
        return if (end > 1) end else 1
    }

    /**
     * When the header contains "<", the strict-quote check starts one line later, because
     * isReplyLine used the next line as a wrapped address.
     */
    private fun isGmailStyleReply(lines: Array<String>, i: Int, end: Int, to: String): Boolean =
            (isReplyLine(lines, i, to) && isTheRestStrictQuotes(lines, if (lines[i].contains("<")) i + 1 else i, end) )
                    ||
                    isFromSubjectReply(lines, i, "From", "Subject" )
                            ||
                isFromSubjectReply(lines, i, "Von", "Betreff" )
                        ||
                isFromSubjectReply(lines, i, "От", "Тема" )

    // Check the first line is a reply line and the first non-empty line after it is quoted
    private fun isThunderbirdStyleReply(lines: Array<String>, end: Int, to: String): Boolean =
            (isReplyLine(lines, 0, to) && isTheRestMildQuotes(lines, 0, end))

    private fun appendRange(res: StringBuilder, lines: Array<String>, start: Int, end: Int) {
        for (i in start..end - 1) {
            res.append(lines[i]).append("\n")
        }
    }

    /**
     * Moves a half-open end bound backwards past blank and "=20" lines; for ["a", "", "=20"] and
     * lastLine 3 it returns 1.
     */
    private fun skipEmptyLines(lines: Array<String>, lastLine: Int): Int {
        var l = lastLine
        var i = l - 1
        while (i >= 0) {
            val line = lines[i].trim()
            if ("" != line && "=20" != line) {
                break
            }
            l = i
            i--
        }
        return l
    }

    companion object {
        /**
         * Number of lines after a From line searched for the subject line.
         */
        private const val NEAR_LINES_ALLOWED = 9
    }
}
