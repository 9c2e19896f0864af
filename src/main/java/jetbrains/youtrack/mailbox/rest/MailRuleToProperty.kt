/*
 * Mutable reference to MailRule.to; set stores a String or null and throws on other value types or
 * on a receiver that is not a MailRule.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailRuleToProperty : MutablePropertyReference1Impl(MailRule::class.java, "to", "getTo()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).to
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).to = value as String?
    }
}
