/*
 * Reflective mutable reference to XdMailbox.login for untyped get and set.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdMailboxLoginProperty : MutablePropertyReference1Impl(XdMailbox::class.java, "login", "getLogin()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdMailbox).login
    }
    
    /**
     * The value is cast to a non-null String, so null throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdMailbox).login = value as String
    }
}
