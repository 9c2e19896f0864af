/*
 * Reflective mutable reference to XdMailbox.password, for reading and writing through untyped get
 * and set.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdMailboxPasswordProperty : MutablePropertyReference1Impl(XdMailbox::class.java, "password", "getPassword()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdMailbox).password
    }
    
    /**
     * A null value makes the String cast throw.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdMailbox).password = value as String
    }
}
