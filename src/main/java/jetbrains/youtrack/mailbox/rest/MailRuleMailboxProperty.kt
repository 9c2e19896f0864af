/*
 * Reference to the mailbox a MailRule points at: get returns MailRule.mailbox, and set stores a
 * Mailbox or null, failing on other types.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailRuleMailboxProperty : MutablePropertyReference1Impl(MailRule::class.java, "mailbox", "getMailbox()Ljetbrains/youtrack/mailbox/rest/Mailbox;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).mailbox
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).mailbox = value as Mailbox?
    }
}
