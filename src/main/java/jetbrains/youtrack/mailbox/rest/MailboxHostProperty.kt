/*
 * Mutable reference to Mailbox.host: get returns the host string, and set assigns a String or
 * null, failing on other types.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailboxHostProperty : MutablePropertyReference1Impl(
        Mailbox::class.java,
        "host",
        "getHost()Ljava/lang/String;",
        0) {
    override fun get(receiver: Any?) = (receiver as Mailbox).host

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Mailbox).host = value as String?
    }
}
