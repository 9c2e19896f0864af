/*
 * Property reference for Mailbox.exchangeCompatibilityMode: get declares Any, so the flag comes
 * back boxed, and set requires a non-null Boolean; the receiver must be a Mailbox.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailboxExchangeCompatibilityModeProperty : MutablePropertyReference1Impl(
        Mailbox::class.java,
        "exchangeCompatibilityMode",
        "getExchangeCompatibilityMode()Z",
        0) {
    override fun get(receiver: Any?): Any = (receiver as Mailbox).exchangeCompatibilityMode

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Mailbox).exchangeCompatibilityMode = value as Boolean
    }
}
