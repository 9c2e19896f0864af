package jetbrains.youtrack.mailbox.persistence

internal class XdMailboxRuleIsEmailForwardingTestMessageIsMessageIdFromJobClosure1x1(val msgId: String) : (String) -> Boolean {
    override fun invoke(messageId: String) = messageId == msgId
}
