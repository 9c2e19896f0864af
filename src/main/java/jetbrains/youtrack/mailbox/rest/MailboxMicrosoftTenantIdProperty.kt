/*
 * Mutable reference to Mailbox.microsoftTenantId: both methods cast the receiver to Mailbox, and
 * set stores a String or null, failing on other types.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailboxMicrosoftTenantIdProperty : MutablePropertyReference1Impl(
    Mailbox::class.java,
    "microsoftTenantId",
    "getMicrosoftTenantId()Ljava/lang/String;",
    0) {
    override fun get(receiver: Any?) = (receiver as Mailbox).microsoftTenantId

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Mailbox).microsoftTenantId = value as String?
    }
}
