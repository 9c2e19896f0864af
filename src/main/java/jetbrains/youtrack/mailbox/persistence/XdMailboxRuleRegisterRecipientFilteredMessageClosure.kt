/*
 * Session callback that, when invoked, records the fetched message as filtered out by recipient
 * through the shared seen-message factory and logs an info line led by the rule's debug text.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.service.seenMessageFactory

internal class XdMailboxRuleRegisterRecipientFilteredMessageClosure(
    private val message: FetchedMessage,
    private val rule: XdMailboxRule
) : (TransientStoreSession) -> Unit {
    override fun invoke(session: TransientStoreSession) {
        // Recording comes first, so the info line is written only if filteredByRecipient returns
        // without throwing.
        seenMessageFactory.filteredByRecipient(message)
        XdMailboxRule.logger.info("${rule.getDebugInfo(message)} -X message recipients doesn't match 'to' filter")
    }
}
