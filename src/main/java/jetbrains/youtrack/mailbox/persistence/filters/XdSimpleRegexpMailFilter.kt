/*
 * Stores a mail rule filter made of newline-separated regular expressions, a scope that picks
 * which message text to test, and an acceptance flag. Its filter property yields a MailFilter that
 * accepts messages where any pattern is found, or, with the flag off, where none is.
 */
package jetbrains.youtrack.mailbox.persistence.filters

import java.util.regex.Pattern

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.service.MailFilter

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

open class XdSimpleRegexpMailFilter(entity: Entity) : XdMailRuleFilter(entity) {

  companion object : XdNaturalEntityType<XdSimpleRegexpMailFilter>("SimpleRegexpMailFilter", TransientStoreContainer)

  // Regular expressions separated by line breaks; empty lines are ignored
  var patterns by xdRequiredStringProp()
  var scope by xdLink1(XdMailRuleFilterScope)
  var acceptMatched by xdBooleanProp()

  /**
   * The scope's extractor and the flag are fixed when the filter is built, while patterns is
   * reread on each matches call.
   */
  override val filter: MailFilter get() {
    val extractText = scope.extractText
    val doAcceptMatched = acceptMatched
    return object : MailFilter {
      override fun matches(message: FetchedMessage): Boolean {
        val text = extractText(message)
        // If there are no non-empty lines, any gives false and none gives true.
        val regexes = patterns.split("\n").filter { it.isNotEmpty() }
        // find looks for a match anywhere in the text, not a match of the whole text.
        fun findMatch(regex: String) = Pattern.compile(regex).matcher(text).find()
        return if (doAcceptMatched) {
          regexes.any(::findMatch)
        } else {
          regexes.none(::findMatch)
        }
      }
    }
  }

  /**
   * Copies all three stored values into a new entity.
   */
  override fun clone(): XdMailRuleFilter = XdSimpleRegexpMailFilter.new {
    patterns = this@XdSimpleRegexpMailFilter.patterns
    scope = this@XdSimpleRegexpMailFilter.scope
    acceptMatched = this@XdSimpleRegexpMailFilter.acceptMatched
  }
}
