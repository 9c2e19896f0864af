/*
 * Reference to Mailbox.microsoftMailboxAddress for generic property access: get returns the
 * address, and set casts its argument to String?, so null is accepted and other types throw.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailboxMicrosoftMailboxAddressProperty : MutablePropertyReference1Impl(
    Mailbox::class.java,
    "microsoftMailboxAddress",
    "getMicrosoftMailboxAddress()Ljava/lang/String;",
    0) {
    override fun get(receiver: Any?) = (receiver as Mailbox).microsoftMailboxAddress

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Mailbox).microsoftMailboxAddress = value as String?
    }
}
