/*
 * Reference to MailRule.originalTimestamps for generic property access; get boxes the flag, set
 * demands a non-null Boolean, and both cast the receiver to MailRule.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailRuleOriginalTimestampsProperty : MutablePropertyReference1Impl(MailRule::class.java, "originalTimestamps", "getOriginalTimestamps()Z", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).originalTimestamps
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).originalTimestamps = value as Boolean
    }
}
