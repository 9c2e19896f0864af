/*
 * Reads and writes Mailbox.login through a property reference; set takes a String or null, and
 * other types make the cast throw.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailboxLoginProperty : MutablePropertyReference1Impl(
        Mailbox::class.java,
        "login",
        "getLogin()Ljava/lang/String;",
        0) {
    override fun get(receiver: Any?) = (receiver as Mailbox).login

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Mailbox).login = value as String?
    }
}
