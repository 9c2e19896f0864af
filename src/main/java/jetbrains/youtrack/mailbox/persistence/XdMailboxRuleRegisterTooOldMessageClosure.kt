/*
 * Session callback that, when invoked, records the fetched message as too old through the shared
 * seen-message factory and logs an info line, led by the rule's debug text, saying it won't be
 * processed.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.service.seenMessageFactory

internal class XdMailboxRuleRegisterTooOldMessageClosure(
    private val message: FetchedMessage,
    private val rule: XdMailboxRule
) : (TransientStoreSession) -> Unit {
    override fun invoke(session: TransientStoreSession) {
        // The message is marked first, so a throw here skips the log line.
        seenMessageFactory.filteredTooOld(message)
        XdMailboxRule.logger.info("${rule.getDebugInfo(message)} -> is too old and won't be processed")
    }
}
