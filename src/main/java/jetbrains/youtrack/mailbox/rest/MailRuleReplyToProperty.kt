/*
 * Reads and writes MailRule.replyTo as a property reference; set passes a String or null, and any
 * other value fails the cast.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailRuleReplyToProperty : MutablePropertyReference1Impl(MailRule::class.java, "replyTo", "getReplyTo()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).replyTo
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).replyTo = value as String?
    }
}
