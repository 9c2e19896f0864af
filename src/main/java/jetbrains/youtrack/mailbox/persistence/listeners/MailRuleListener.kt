/*
 * Cancels mailbox lifecycle work for a rule's mailbox when a rule in a non-archived project is
 * deleted while enabled or goes from enabled to disabled.
 */
package jetbrains.youtrack.mailbox.persistence.listeners

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.mailbox.fetch.mailboxLifecycle
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import org.springframework.stereotype.Component

@Component
class MailRuleListener : SelfRegisteredXdListener<XdMailboxRule>() {
    override fun removedSync(removed: XdMailboxRule) {
        if (!removed.disabled && !removed.project.archived) {
            mailboxLifecycle.cancel(removed.mailbox)
        }
    }

    override fun updatedSync(old: XdMailboxRule, current: XdMailboxRule) {
        // Re-enabling a rule triggers nothing here.
        if (!old.disabled && current.disabled && !current.project.archived) {
            mailboxLifecycle.cancel(current.mailbox)
        }
    }
}
