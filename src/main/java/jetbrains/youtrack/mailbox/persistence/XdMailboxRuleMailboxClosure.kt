/*
 * Yields a property reference to XdMailbox.rules on each read.
 */
package jetbrains.youtrack.mailbox.persistence

internal val XdMailboxRuleMailboxClosure get() = XdMailbox::rules
