/*
 * Moves legacy regex settings, read as raw entity properties, from mailbox rules into filter
 * entities. It also sets every rule's spam handling to marking tickets. A rule gets one new simple
 * regexp filter only when all three of these hold: its old filterByRegexes flag is true, it has no
 * filters yet, and its autoReplyRegexes text is not blank. That filter accepts matching mail and
 * scans the subject, or the subject and body when applyFilterToBody was true.
 */
package jetbrains.youtrack.mailbox.refactoring

import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.persistence.XdSpamFilterMode
import jetbrains.youtrack.mailbox.persistence.filters.XdMailRuleFilterScope
import jetbrains.youtrack.mailbox.persistence.filters.XdSimpleRegexpMailFilter
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty

class RefactoringMigrateMailRulesToFilters : XdRefactoring() {
    override val name: String
        get() = super.name + "2"

    override fun apply() {
        for (rule in XdMailboxRule.all().asSequence()) {
            // Requiring an empty filter list means a rerun cannot add a second filter to a rule
            // that already has one.
            if (rule.entity.getProperty("filterByRegexes") as? Boolean == true && rule.filters.isEmpty()) {
                val autoReplyRegexes = rule.entity.getProperty("autoReplyRegexes")?.toString().orEmpty()
                val applyToBody = rule.entity.getProperty("applyFilterToBody") as? Boolean
                // A missing or non-Boolean applyFilterToBody arrives as null and, like false,
                // limits the scope to the subject.
                val scope = when (applyToBody) {
                    true -> XdMailRuleFilterScope.SUBJECT_AND_BODY
                    false -> XdMailRuleFilterScope.SUBJECT
                    else -> XdMailRuleFilterScope.SUBJECT
                }

                if (autoReplyRegexes.isNotBlank()) {
                    rule.filters.add(XdSimpleRegexpMailFilter.new {
                        this.scope = scope
                        this.patterns = autoReplyRegexes
                        this.acceptMatched = true
                    })
                }
            }
            // This runs for every rule, whether or not a filter was created.
            rule.spamFilterMode = XdSpamFilterMode.MARK_TICKETS
        }
        markApplied()
    }
}
