package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

// Mutable reference to MailRule::fetchOldEmails
internal object MailRuleUpdateFromSimplePropsClosure7 :
    MutablePropertyReference1Impl(MailRule::class.java, "fetchOldEmails", "getFetchOldEmails()Z", 0) {

    override fun get(receiver0: Any?): Any? {
        return (receiver0 as MailRule).fetchOldEmails
    }

    override fun set(receiver0: Any?, value: Any?) {
        (receiver0 as MailRule).fetchOldEmails = value as Boolean
    }
}
