/*
 * Mutable reference to MailRule.name: get returns the name, and set assigns a String or null,
 * throwing on any other type.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailRuleNameProperty : MutablePropertyReference1Impl(MailRule::class.java, "name", "getName()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).name
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).name = value as String?
    }
}
