/*
 * Reflective mutable reference to XdMailbox.microsoftMailboxAddress, letting generic code read and
 * write it through get and set.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdMailboxMicrosoftMailboxAddressProperty : MutablePropertyReference1Impl(XdMailbox::class.java, "microsoftMailboxAddress", "getMicrosoftMailboxAddress()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdMailbox).microsoftMailboxAddress
    }
    
    /**
     * A null or non-String value makes the cast throw.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdMailbox).microsoftMailboxAddress = value as String
    }
}
