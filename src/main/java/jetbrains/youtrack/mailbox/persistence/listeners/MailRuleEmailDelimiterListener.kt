/*
 * Ties a project's email delimiter flags to how many mailbox rules point at it. A project can gain
 * its first rule through a new rule or through a rule moved to it. Either way, delimiter support
 * and use are switched on and the reply-to address becomes that rule's mailbox login. When a
 * project's last rule is removed or moved away, both flags are switched off. Rule counts come from
 * a fresh query each time.
 */
package jetbrains.youtrack.mailbox.persistence.listeners

import jetbrains.youtrack.api.notifications.supportsEmailDelimiter
import jetbrains.youtrack.api.notifications.useEmailDelimiter
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.persistent.replyToEmail
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.size
import kotlinx.dnq.util.getOldValue
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component
class MailRuleEmailDelimiterListener : SelfRegisteredXdListener<XdMailboxRule>() {

    override fun addedSync(added: XdMailboxRule) {
        // The count already includes the new rule, so exactly 1 means it is the project's first.
        if (added.project.hasMailRules(1)) {
            added.project.supportsEmailDelimiter = true
            added.project.useEmailDelimiter = true
            added.project.replyToEmail = added.mailbox.login
        }
    }

    override fun removedSync(removed: XdMailboxRule) {
        // A count of 0 means the removed rule was the last one; the project is then found again by
        // its short name before its flags are cleared.
        if (removed.project.hasMailRules(0)) {
            XdProject.findByKey(removed.project.shortName)?.apply {
                supportsEmailDelimiter = false
                useEmailDelimiter = false
            }
        }
    }

    override fun updatedSync(old: XdMailboxRule, current: XdMailboxRule) {
        if (old.hasChanges(XdMailboxRule::project)) {
            if (current.project.hasMailRules(1)) {
                current.project.supportsEmailDelimiter = true
                current.project.useEmailDelimiter = true
                current.project.replyToEmail = current.mailbox.login
            }
            // The project the rule was moved away from is cleared only when no rules remain on it.
            if (old.getOldValue(XdMailboxRule::project)?.hasMailRules(0) == true) {
                old.getOldValue(XdMailboxRule::project)?.supportsEmailDelimiter = false
                old.getOldValue(XdMailboxRule::project)?.useEmailDelimiter = false
            }
        }
    }

    /**
     * Exact equality, so hasMailRules(1) is false for a project with two rules.
     */
    private fun XdProject.hasMailRules(howMany: Int) =
            XdMailboxRule.filter { it.project eq this@hasMailRules }.size() == howMany
}
