/*
 * Yields a property reference to XdMailRuleFilter.rule on each read.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.youtrack.mailbox.persistence.filters.XdMailRuleFilter

internal val XdMailboxRuleFiltersClosure get() = XdMailRuleFilter::rule
