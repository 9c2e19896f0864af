/*
 * Runs inside a store session for a fetched message handled as an auto-reply. It passes the
 * message and its issue to seenMessageFactory.autoReply, logs a server statistics event through
 * the provider bean named createdAutoReply, and then writes an info line.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.service.seenMessageFactory
import jetbrains.youtrack.spring.runtime.ServiceLocator

internal class XdMailboxRuleAttachAutoReplyClosure(val message: FetchedMessage, val issue: XdIssue, val rule: XdMailboxRule) : Function1<TransientStoreSession, Unit> {

    override operator fun invoke(it: TransientStoreSession) {
        seenMessageFactory.autoReply(message, issue)

        // The bean is cast straight to StatisticsProvider, so a bean of another type throws here
        // after the autoReply call has already run.
        jetbrains.youtrack.api.statistics.statisticsService
                .logServerEvent(ServiceLocator.getBean("createdAutoReply") as StatisticsProvider)

        XdMailboxRule.logger.info(
                "${rule.getDebugInfo(message)} -> included in issue ${issue.idReadable} thread as autoreply"
        )
    }
}
