/*
 * Session callback for a message handled as a YouTrack notification: it passes the message and the
 * possibly null issue to seenMessageFactory.youtrackNotification, then logs the outcome.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.service.seenMessageFactory

internal class XdMailboxRuleAttachYoutrackNotificationClosure(
        val message: FetchedMessage,
        val issue: XdIssue?,
        val rule: XdMailboxRule
) : Function1<TransientStoreSession, Unit> {

    override operator fun invoke(it: TransientStoreSession) {
        seenMessageFactory
                .youtrackNotification(message, issue)

        // When the issue is null, the log line prints null in place of the issue id.
        XdMailboxRule.logger.info(
                "${rule.getDebugInfo(message)} -> included in issue ${issue?.idReadable} thread as Youtrack notification"
        )
    }
}
