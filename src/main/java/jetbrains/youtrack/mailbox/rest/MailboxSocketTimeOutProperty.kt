/*
 * Mutable reference to Mailbox.socketTimeOut: set takes any Number and truncates it with toInt, so
 * 1.5 becomes 1; null or a non-number throws.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailboxSocketTimeOutProperty : MutablePropertyReference1Impl(
        Mailbox::class.java,
        "socketTimeOut",
        "getSocketTimeOut()I",
        0) {
    override fun get(receiver: Any?) = (receiver as Mailbox).socketTimeOut

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Mailbox).socketTimeOut = (value as Number).toInt()
    }
}
