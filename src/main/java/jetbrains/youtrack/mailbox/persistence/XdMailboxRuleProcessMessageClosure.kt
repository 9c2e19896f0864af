/*
 * Session callback that runs the rule's message processing and returns its MailProcessingResult to
 * the caller.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import java.util.concurrent.atomic.AtomicReference

internal class XdMailboxRuleProcessMessageClosure(
        val rule: XdMailboxRule,
        val fetchedMessage: AtomicReference<FetchedMessage?>
) : Function1<TransientStoreSession, MailProcessingResult> {

    override fun invoke(it: TransientStoreSession): MailProcessingResult {
        // The message is read from the AtomicReference only when invoke runs, so it must already
        // be set by then; a null value fails the cast and throws.
        return rule.doProcessMessage(fetchedMessage.get() as FetchedMessage)
    }
}
