package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

// Mutable reference to MailRule::newIssueCommand
internal object MailRuleUpdateFromSimplePropsClosure8 :
    MutablePropertyReference1Impl(MailRule::class.java, "newIssueCommand", "getNewIssueCommand()Ljava/lang/String;", 0) {

    override fun get(receiver0: Any?): Any? {
        return (receiver0 as MailRule).newIssueCommand
    }

    override fun set(receiver0: Any?, value: Any?) {
        (receiver0 as MailRule).newIssueCommand = value as String?
    }
}
