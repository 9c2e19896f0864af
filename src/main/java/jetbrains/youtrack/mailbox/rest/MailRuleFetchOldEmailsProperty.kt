/*
 * get boxes the rule's fetchOldEmails flag as Any, and set unboxes its argument, which must be a
 * non-null Boolean; both need a MailRule receiver.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

// Mutable reference to MailRule::fetchOldEmails
internal object MailRuleFetchOldEmailsProperty :
    MutablePropertyReference1Impl(MailRule::class.java, "fetchOldEmails", "getFetchOldEmails()Z", 0) {

    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).fetchOldEmails
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).fetchOldEmails = value as Boolean
    }
}
