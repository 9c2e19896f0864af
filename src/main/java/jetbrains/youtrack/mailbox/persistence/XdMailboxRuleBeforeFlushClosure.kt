/*
 * Exposes a reference to XdMailboxRule's project property through a top-level getter.
 */
package jetbrains.youtrack.mailbox.persistence

internal val XdMailboxRuleBeforeFlushClosure get() = XdMailboxRule::project
