/*
 * get returns the rule's newCommentCommand text; set casts its value to String?, so null is passed
 * on to the property and a non-string value throws.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

// Mutable reference to MailRule::newCommentCommand
internal object MailRuleNewCommentCommandProperty :
    MutablePropertyReference1Impl(MailRule::class.java, "newCommentCommand", "getNewCommentCommand()Ljava/lang/String;", 0) {

    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).newCommentCommand
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).newCommentCommand = value as String?
    }
}
