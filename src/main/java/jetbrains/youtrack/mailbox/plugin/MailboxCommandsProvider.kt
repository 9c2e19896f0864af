/*
 * Gathers mailbox rules that hold stored commands into two labelled groups: rules with a new-issue
 * command and rules with a new-comment command. Each group is paired with the one property that
 * holds that command text, and a rule that has both commands appears in both groups.
 */
package jetbrains.youtrack.mailbox.plugin

import jetbrains.youtrack.api.l10n.EntityWithCommandProvider
import jetbrains.youtrack.api.l10n.EntityWithQueries
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.springframework.stereotype.Service

@Service
class MailboxCommandsProvider : EntityWithCommandProvider {

    override fun getEntitiesWithCommands(): Sequence<EntityWithQueries> {
        return sequenceOf(
            EntityWithQueries("MailboxRuleIssueCommand",
                    XdMailboxRule.filter { mailboxRule -> mailboxRule.newIssueCommand ne null }.asSequence(),
                    listOf("newIssueCommand")),
            EntityWithQueries("MailboxRuleCommentCommand",
                    XdMailboxRule.filter { mailboxRule -> mailboxRule.newCommentCommand ne null }.asSequence(),
                    listOf("newCommentCommand"))
        )
    }
}
