package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

// Mutable reference to MailRule::newCommentCommand
internal object MailRuleUpdateFromSimplePropsClosure9 :
    MutablePropertyReference1Impl(MailRule::class.java, "newCommentCommand", "getNewCommentCommand()Ljava/lang/String;", 0) {

    override fun get(receiver0: Any?): Any? {
        return (receiver0 as MailRule).newCommentCommand
    }

    override fun set(receiver0: Any?, value: Any?) {
        (receiver0 as MailRule).newCommentCommand = value as String?
    }
}
