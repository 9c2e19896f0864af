/*
 * Reflective mutable reference to XdMailbox.exchangeCompatibilityMode, exposing the flag through
 * untyped get and set calls.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdMailboxExchangeCompatibilityModeProperty : MutablePropertyReference1Impl(XdMailbox::class.java, "exchangeCompatibilityMode", "getExchangeCompatibilityMode()Z", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdMailbox).exchangeCompatibilityMode
    }
    
    /**
     * Only a non-null Boolean passes the cast; anything else throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdMailbox).exchangeCompatibilityMode = value as Boolean
    }
}
