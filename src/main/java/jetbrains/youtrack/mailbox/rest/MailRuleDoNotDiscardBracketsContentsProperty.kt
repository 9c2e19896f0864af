/*
 * Property reference for MailRule.doNotDiscardBracketsContents; the Z in the getter descriptor
 * marks a JVM boolean, so set needs a non-null Boolean and fails the cast otherwise.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailRuleDoNotDiscardBracketsContentsProperty : MutablePropertyReference1Impl(MailRule::class.java, "doNotDiscardBracketsContents", "getDoNotDiscardBracketsContents()Z", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).doNotDiscardBracketsContents
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).doNotDiscardBracketsContents = value as Boolean
    }
}
