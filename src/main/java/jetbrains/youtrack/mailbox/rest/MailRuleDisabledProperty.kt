/*
 * Reads and writes MailRule.disabled for code that takes a property reference; a non-MailRule
 * receiver or a null value makes the casts throw.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailRuleDisabledProperty : MutablePropertyReference1Impl(MailRule::class.java, "disabled", "getDisabled()Z", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).disabled
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).disabled = value as Boolean
    }
}
