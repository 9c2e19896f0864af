/*
 * Splits an HTML mail body into the part that matches the plain-text body and the quoted rest.
 * match runs matchBody and then findQuote on one instance. Both advance the shared htmlIndex and
 * the stack of open tags, so findQuote starts where matching stopped. The body is the matched HTML
 * prefix with still-open tags closed. The quote is the later span ending at the last tag that
 * closed the top open tag, or null.
 */
package jetbrains.youtrack.mailbox.fetch

import java.util.Locale
import kotlin.math.min

class HtmlMatcher(private val plainText: String, private val htmlText: String) {
  companion object {
    fun match(plainText: String, htmlText: String): Pair<String?, String?> {
      return HtmlMatcher(plainText, htmlText).apply {
        matchBody()
        findQuote()
      }.run { Pair(body, quote) }
    }
  }

  private var plainIndex = 0
  private var htmlIndex = 0

  private val tags = ArrayList<String>()

  /**
   * Reads the tag name after the '<' at htmlIndex, up to a space or '>', then moves htmlIndex past
   * the next '>'. Names starting with '!' or ending in br, xml or meta are ignored, closers go to
   * onClosingTag, and other names are pushed.
   */
  private fun processNextTag(onClosingTag: (String) -> Unit) {
    val tagEnd = (htmlIndex + 1..htmlText.lastIndex)
        .find { htmlText[it] == ' ' || htmlText[it] == '>' } ?: htmlText.length
    val tag = htmlText.substring(htmlIndex + 1, tagEnd)
    when {
      isTagSingle(tag) || tag.startsWith("!") -> {
        // do nothing
      }
      tag.startsWith("/") -> onClosingTag(tag)
      else -> tags.add(tag)
    }
    htmlIndex = (tagEnd..htmlText.lastIndex)
        .find { htmlText[it] == '>' }?.plus(1) ?: htmlText.length
  }

  private fun matchBody() {
    while (plainIndex < plainText.length && htmlIndex < htmlText.length) {
      // Only letters and digits in the plain text must be found in the HTML. Differing HTML
      // characters and other plain characters are skipped.
      if (plainText[plainIndex].isLetterOrDigit()) {
        // should try compare big tags?
        when {
          htmlText[htmlIndex] == '<' -> {
            processNextTag { tag ->
              while (tags.isNotEmpty()) {
                // Pops down to and including the named tag: [div, p, b] with '/p' leaves [div]. If
                // the name is absent, the stack empties.
                if (tags.last() == tag.substring(1, tag.length)) {
                  break
                }
                tags.removeAt(tags.size - 1)
              }
              if (tags.isNotEmpty()) {
                tags.removeAt(tags.size - 1)
              }
            }
          }
          htmlText[htmlIndex] == '&' -> {
            // Special character
            while (htmlIndex < htmlText.length && htmlText[htmlIndex] != ';') {
              ++htmlIndex
            }
            // If no ';' follows, htmlIndex ends past the text, which the loop condition and min
            // below tolerate.
            ++htmlIndex // skip the ';'
          }
          plainText[plainIndex] == htmlText[htmlIndex] -> {
            ++plainIndex
            ++htmlIndex
          }
          else -> {
            // text with gaps, unmatched - just skip
            ++htmlIndex
          }
        }
      } else {
        // A bracketed run in the plain text with no '[' at the HTML position is skipped up to ']'.
        if (plainText[plainIndex] == '[' && htmlText[htmlIndex] != '[') {
          while (plainIndex < plainText.length && plainText[plainIndex] != ']') {
            ++plainIndex
          }
        }
        // Inside an open 'a' tag, an angle-bracketed run in the plain text is skipped up to '>'.
        if (plainIndex < plainText.length && plainText[plainIndex] == '<' && tags.contains("a")) {
          while (plainIndex < plainText.length && plainText[plainIndex] != '>') {
            ++plainIndex
          }
        }
        // also there should be a lot more of such blessed exceptions
        ++plainIndex // skip symbol in plain text
      }
    }
    // Finishes the current text run so the body stops before a tag.
    while (htmlIndex < htmlText.length && htmlText[htmlIndex] != '<') {
      ++htmlIndex
    }
    body = htmlText.substring(0, min(htmlIndex, htmlText.length))
    // Innermost tags close first, so [div, p] appends '</p></div>'.
    for (tag in tags.reversed()) {
      body += "</$tag>"
    }
  }

  private var body: String? = null
  private var quote: String? = null

  private fun findQuote() {
    // skip any text left over from the plain text part
    while (htmlIndex + 1 < htmlText.length && (htmlText[htmlIndex] != '<' || htmlText[htmlIndex + 1] == '/')) {
      ++htmlIndex
    }
    val quoteStart = htmlIndex
    // quoteEnd moves only after a closer pops the top open tag, so trailing unbalanced markup is
    // left out.
    var quoteEnd = htmlIndex // skip incomplete tail
    while (htmlIndex < htmlText.length) {
      if (htmlText[htmlIndex] == '<') {
        var toRemove = false
        processNextTag { tag ->
          if (tags.isNotEmpty()) {
            if (tags.last() == tag.substring(1, tag.length)) {
              tags.removeAt(tags.size - 1)
              toRemove = true
            }
          }
        }
        if (toRemove) {
          quoteEnd = htmlIndex
        }
      } else {
        htmlIndex++
      }
    }
    if (quoteEnd > quoteStart) {
      quote = htmlText.substring(quoteStart, min(quoteEnd, htmlText.length))
    }
  }

  private val singleTags = arrayOf(
          "br",
          "xml",
          "meta")

  private fun isTagSingle(tag: String): Boolean {
    // The match ignores case, so 'BR' counts as single.
    return singleTags.any { tag.lowercase(Locale.ROOT).endsWith(it) }
  }
}
