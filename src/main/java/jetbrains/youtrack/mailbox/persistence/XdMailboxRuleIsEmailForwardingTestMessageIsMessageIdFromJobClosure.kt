/*
 * Compares a message id with msgId exactly, case-sensitive.
 */
package jetbrains.youtrack.mailbox.persistence

internal class XdMailboxRuleIsEmailForwardingTestMessageIsMessageIdFromJobClosure(val msgId: String) : (String) -> Boolean {
    override fun invoke(messageId: String) = messageId == msgId
}
