package jetbrains.youtrack.mailbox.persistence

internal object XdMailboxRuleIsEmailForwardingTestMessageHasForwardSmtpHeadersClosure1x1 : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header.isNotBlank()
}
