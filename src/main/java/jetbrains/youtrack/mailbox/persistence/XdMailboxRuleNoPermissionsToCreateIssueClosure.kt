/*
 * Session callback for a message whose resolved author may not create issues in the target
 * project. It passes the message and author to seenMessageFactory.noPermissionsUser, sends a
 * notification with the rule, the project's entity and the message, and then logs a warning that
 * names the author's login and the project.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.notifications.mailboxSystemNotificationService
import jetbrains.youtrack.mailbox.service.seenMessageFactory

internal class XdMailboxRuleNoPermissionsToCreateIssueClosure(
        val message: FetchedMessage,
        val author: XdUser,
        val rule: XdMailboxRule,
        val project: XdProject
) : Function1<TransientStoreSession, Unit> {

    override operator fun invoke(it: TransientStoreSession) {
        seenMessageFactory
                .noPermissionsUser(message, author)

        // The service receives the project's underlying entity rather than the XdProject wrapper.
        mailboxSystemNotificationService
                .notifyResolvedUserHasNoRightsToCreateIssue(rule, project.entity, message)

        XdMailboxRule.logger.warn(
                "${rule.getDebugInfo(message)} -X message author [${author.login}]" +
                        " has no permission to create issue in project [${project.name}]"
        )
    }
}
