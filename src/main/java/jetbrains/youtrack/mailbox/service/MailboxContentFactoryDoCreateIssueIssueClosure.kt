/*
 * Function object that, when applied to an issue, sets the issue's channel to the mail channel
 * found or created for the rule it was built with.
 */
package jetbrains.youtrack.mailbox.service

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.mailbox.persistence.XdMailboxChannel
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule

internal class MailboxContentFactoryDoCreateIssueIssueClosure(private val rule: XdMailboxRule) : (XdIssue) -> Unit {

    override fun invoke(issue: XdIssue) {
        issue.channel = XdMailboxChannel.findOrNew(rule)
    }

}
