/*
 * Session callback for a message whose author is banned. The message and author go to
 * seenMessageFactory.fromBannedUser, a server event is logged through the statistics provider bean
 * named messageFromBannedUser, and a warning names the author's login.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.service.seenMessageFactory
import jetbrains.youtrack.spring.runtime.ServiceLocator

internal class XdMailboxRuleBannedAuthorClosure(
        val message: FetchedMessage,
        val author: XdUser,
        val rule: XdMailboxRule
) : Function1<TransientStoreSession, Unit> {

    override operator fun invoke(it: TransientStoreSession) {
        seenMessageFactory.fromBannedUser(message, author)

        statisticsService.logServerEvent(ServiceLocator.getBean("messageFromBannedUser") as StatisticsProvider)

        // This outcome logs at warn level, while the auto-reply and notification outcomes log at
        // info.
        XdMailboxRule.logger.warn(
                "${rule.getDebugInfo(message)} -X message author [${author.login}] is banned"
        )
    }
}
