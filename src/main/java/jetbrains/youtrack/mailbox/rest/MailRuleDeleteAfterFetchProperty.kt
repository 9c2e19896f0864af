/*
 * Hand-built mutable reference to MailRule.deleteAfterFetch: get casts the receiver to MailRule,
 * set casts the value to Boolean, so a null value or wrong receiver throws.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailRuleDeleteAfterFetchProperty : MutablePropertyReference1Impl(MailRule::class.java, "deleteAfterFetch", "getDeleteAfterFetch()Z", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).deleteAfterFetch
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).deleteAfterFetch = value as Boolean
    }
}
