/*
 * Session callback for a message marked as filtered: it passes the message to
 * seenMessageFactory.filteredByRegex and then logs an info line that includes the rule's debug
 * info.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.service.seenMessageFactory

internal class XdMailboxRuleRegisterFilteredMessageClosure(val message: FetchedMessage, val rule: XdMailboxRule): Function1<TransientStoreSession, Unit> {

    override operator fun invoke(it: TransientStoreSession) {
        seenMessageFactory.filteredByRegex(message)

        XdMailboxRule.logger.info("${rule.getDebugInfo(message)} -> marked as filtered")
    }
}
