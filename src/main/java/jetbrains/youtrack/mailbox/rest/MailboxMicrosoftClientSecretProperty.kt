/*
 * Mutable reference to Mailbox.microsoftClientSecret: get hands back the stored value as is, and
 * set assigns a String or null, throwing on any other type.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailboxMicrosoftClientSecretProperty : MutablePropertyReference1Impl(
    Mailbox::class.java,
    "microsoftClientSecret",
    "getMicrosoftClientSecret()Ljava/lang/String;",
    0) {
    override fun get(receiver: Any?) = (receiver as Mailbox).microsoftClientSecret

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Mailbox).microsoftClientSecret = value as String?
    }
}
