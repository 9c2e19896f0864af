/*
 * Abstract REST base for mail rule filters, whose nullable rule property resolves the owning
 * MailRule through a parent wrapper over MailRule::filters.
 */
package jetbrains.youtrack.mailbox.rest.filters

import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.parent_many_wrapper
import jetbrains.youtrack.mailbox.rest.MailRule

abstract class MailRuleFilter : DatabaseEntity() {
    open val rule: MailRule? by nullableDelegate { parent_many_wrapper(MailRule::class.java, MailRule::filters) }
}
