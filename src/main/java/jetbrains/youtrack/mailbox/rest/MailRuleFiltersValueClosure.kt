/*
 * Copies a rule's filters: each is passed through findOrCreate and cast, giving a new list in the
 * same order.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.youtrack.gaprest.db.util.findOrCreate
import jetbrains.youtrack.mailbox.rest.filters.MailRuleFilter

internal object MailRuleFiltersValueClosure : (MailRule) -> Collection<MailRuleFilter> {
    override fun invoke(copyFrom: MailRule): Collection<MailRuleFilter> {
        return copyFrom.filters.map { it.findOrCreate() as MailRuleFilter }
    }
}
