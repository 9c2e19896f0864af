/*
 * Property reference for Mailbox.password: get returns the stored string unchanged, and set
 * assigns a String or null, throwing on other types.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailboxPasswordProperty : MutablePropertyReference1Impl(
        Mailbox::class.java,
        "password",
        "getPassword()Ljava/lang/String;",
        0) {
    override fun get(receiver: Any?) = (receiver as Mailbox).password

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Mailbox).password = value as String?
    }
}
