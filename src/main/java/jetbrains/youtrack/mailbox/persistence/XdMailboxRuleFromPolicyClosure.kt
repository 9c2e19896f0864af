/*
 * Yields a property reference to XdFromPolicy.mailMapping on each read.
 */
package jetbrains.youtrack.mailbox.persistence

internal val XdMailboxRuleFromPolicyClosure get() = XdFromPolicy::mailMapping
