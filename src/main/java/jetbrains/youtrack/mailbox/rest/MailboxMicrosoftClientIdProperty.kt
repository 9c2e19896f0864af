/*
 * Property reference for Mailbox.microsoftClientId: get returns the stored id, set assigns a
 * String or null, and a receiver other than a Mailbox throws.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailboxMicrosoftClientIdProperty : MutablePropertyReference1Impl(
    Mailbox::class.java,
    "microsoftClientId",
    "getMicrosoftClientId()Ljava/lang/String;",
    0) {
    override fun get(receiver: Any?) = (receiver as Mailbox).microsoftClientId

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Mailbox).microsoftClientId = value as String?
    }
}
