/*
 * Reference to Mailbox.port: set converts any Number with toInt, so a Long 1234 is stored as the
 * Int 1234; a null value throws.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailboxPortProperty : MutablePropertyReference1Impl(
        Mailbox::class.java,
        "port",
        "getPort()I",
        0) {
    override fun get(receiver: Any?) = (receiver as Mailbox).port

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Mailbox).port = (value as Number).toInt()
    }
}
