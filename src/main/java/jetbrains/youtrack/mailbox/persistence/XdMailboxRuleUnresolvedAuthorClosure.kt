/*
 * Session callback for a message whose author could not be resolved: it records the message as an
 * unresolved user, then sends a notification with the rule, the rule's project entity and the
 * message, counts a server statistics event, and finally logs a warning.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.notifications.mailboxSystemNotificationService
import jetbrains.youtrack.mailbox.service.seenMessageFactory
import jetbrains.youtrack.spring.runtime.ServiceLocator

internal class XdMailboxRuleUnresolvedAuthorClosure(
    private val message: FetchedMessage,
    private val rule: XdMailboxRule
) : (TransientStoreSession) -> Unit {
    override fun invoke(session: TransientStoreSession) {
        seenMessageFactory.unresolvedUser(message)
        mailboxSystemNotificationService.notifyCantResolveUser(rule, rule.project.entity, message)
        // The provider is looked up by bean name on every call, and the cast throws if that bean
        // isn't a StatisticsProvider.
        statisticsService.logServerEvent(ServiceLocator.getBean("reportedNotFound") as StatisticsProvider)
        XdMailboxRule.logger.warn("${rule.getDebugInfo(message)} -X could not resolve message author")
    }
}
