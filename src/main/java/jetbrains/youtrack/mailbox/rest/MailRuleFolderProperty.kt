/*
 * Property reference for MailRule.folder; set accepts null, since the value is cast to String?,
 * but fails on any non-string value.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailRuleFolderProperty : MutablePropertyReference1Impl(MailRule::class.java, "folder", "getFolder()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).folder
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).folder = value as String?
    }
}
