/*
 * Both methods cast the receiver to MailRule; set passes a String or null on to newIssueCommand,
 * and any other value type makes the cast throw.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

// Mutable reference to MailRule::newIssueCommand
internal object MailRuleNewIssueCommandProperty :
    MutablePropertyReference1Impl(MailRule::class.java, "newIssueCommand", "getNewIssueCommand()Ljava/lang/String;", 0) {

    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).newIssueCommand
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).newIssueCommand = value as String?
    }
}
