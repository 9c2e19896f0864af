/*
 * Session callback for a message with an invalid email format: it passes the message to
 * seenMessageFactory.invalidEmailFormat and logs a warning.
 */
package jetbrains.youtrack.mailbox.persistence

import javax.mail.MessagingException
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.service.seenMessageFactory

internal class XdMailboxRuleInvalidEmailFormatClosure(
        val message: FetchedMessage,
        val rule: XdMailboxRule,
        val e: MessagingException?
) : Function1<TransientStoreSession, Unit> {

    override operator fun invoke(it: TransientStoreSession) {
        seenMessageFactory.invalidEmailFormat(message)

        // The MessagingException, which may be null, is passed as the second argument of the
        // warning call.
        XdMailboxRule.logger.warn(
                "${rule.getDebugInfo(message)} -X invalid email format", e
        )
    }
}
