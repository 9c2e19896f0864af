/*
 * Reference to Mailbox.connectionTimeOut: set accepts any Number and converts it with toInt, so a
 * Double 2.9 is stored as 2; null throws.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailboxConnectionTimeOutProperty : MutablePropertyReference1Impl(
        Mailbox::class.java,
        "connectionTimeOut",
        "getConnectionTimeOut()I",
        0) {
    override fun get(receiver: Any?) = (receiver as Mailbox).connectionTimeOut

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Mailbox).connectionTimeOut = (value as Number).toInt()
    }
}
