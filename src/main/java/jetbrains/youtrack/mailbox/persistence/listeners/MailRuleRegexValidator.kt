/*
 * Rejects regexp mail filters whose patterns don't compile, both when a filter is created and when
 * its patterns field changes, before constraints are checked. The patterns string holds one
 * pattern per line. Blank lines are skipped and a null string passes.
 */
package jetbrains.youtrack.mailbox.persistence.listeners

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.mailbox.persistence.filters.XdSimpleRegexpMailFilter
import kotlinx.dnq.util.hasChanges
import mu.KLogging
import org.springframework.stereotype.Component
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

@Component
class MailRuleRegexValidator : SelfRegisteredXdListener<XdSimpleRegexpMailFilter>() {

    override fun updatedSyncBeforeConstraints(old: XdSimpleRegexpMailFilter, current: XdSimpleRegexpMailFilter) {
        if (old.hasChanges(XdSimpleRegexpMailFilter::patterns)) {
            validateRegex(current.patterns)
        }
    }

    override fun addedSyncBeforeConstraints(added: XdSimpleRegexpMailFilter) {
        validateRegex(added.patterns)
    }

    private fun validateRegex(regexList: String?) {
        // The first pattern that fails to compile stops the check, so only that pattern is named
        // in the error.
        regexList?.lines()?.filter { !it.isBlank() }?.forEach { pattern ->
            try {
                Pattern.compile(pattern)
            } catch (e: PatternSyntaxException) {
                // The compiler's message goes only to the log; the user sees the offending
                // pattern.
                logger.info("Invalid mailbox rule regex pattern detected: ${e.message}")
                throw ConstraintsValidationException(UserConstraintValidationException("Not a valid regex pattern: $pattern"))
            }
        }
    }

    companion object : KLogging()
}
