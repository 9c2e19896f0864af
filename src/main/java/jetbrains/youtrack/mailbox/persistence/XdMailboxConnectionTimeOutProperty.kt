/*
 * Reflective mutable reference to XdMailbox.connectionTimeOut for generic get and set.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdMailboxConnectionTimeOutProperty : MutablePropertyReference1Impl(XdMailbox::class.java, "connectionTimeOut", "getConnectionTimeOut()I", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdMailbox).connectionTimeOut
    }
    
    /**
     * Accepts any Number and converts it with toInt, so 2.9 is stored as 2.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdMailbox).connectionTimeOut = (value as Number).toInt()
    }
}
