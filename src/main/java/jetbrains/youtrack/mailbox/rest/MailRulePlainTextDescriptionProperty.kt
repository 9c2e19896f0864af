/*
 * Property reference for MailRule.plainTextDescription with a boolean getter descriptor; set
 * unboxes a Boolean, so null or any other type throws on the cast.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailRulePlainTextDescriptionProperty : MutablePropertyReference1Impl(MailRule::class.java, "plainTextDescription", "getPlainTextDescription()Z", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).plainTextDescription
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).plainTextDescription = value as Boolean
    }
}
