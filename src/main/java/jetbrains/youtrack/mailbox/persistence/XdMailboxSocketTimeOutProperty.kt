/*
 * Reflective mutable reference to XdMailbox.socketTimeOut for generic get and set.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdMailboxSocketTimeOutProperty : MutablePropertyReference1Impl(XdMailbox::class.java, "socketTimeOut", "getSocketTimeOut()I", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdMailbox).socketTimeOut
    }
    
    /**
     * Any Number is accepted and truncated by toInt, so 7.8 becomes 7.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdMailbox).socketTimeOut = (value as Number).toInt()
    }
}
