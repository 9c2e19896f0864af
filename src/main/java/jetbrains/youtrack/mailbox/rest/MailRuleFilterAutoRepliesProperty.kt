/*
 * Lets callers read and assign MailRule.filterAutoReplies through a property reference; set takes
 * only a Boolean, so null or another type throws.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailRuleFilterAutoRepliesProperty : MutablePropertyReference1Impl(MailRule::class.java, "filterAutoReplies", "getFilterAutoReplies()Z", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).filterAutoReplies
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).filterAutoReplies = value as Boolean
    }
}
