/*
 * Property reference for MailRule.spamFilterMode: get returns the rule's SpamFilterMode, and set
 * accepts one or null, so another type or receiver throws.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailRuleSpamFilterModeProperty : MutablePropertyReference1Impl(MailRule::class.java, "spamFilterMode", "getSpamFilterMode()Ljetbrains/youtrack/mailbox/rest/SpamFilterMode;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).spamFilterMode
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).spamFilterMode = value as SpamFilterMode?
    }
}
