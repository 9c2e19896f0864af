/*
 * Reflective mutable reference to XdMailbox.protocol, read and written through untyped get and
 * set.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdMailboxProtocolProperty : MutablePropertyReference1Impl(XdMailbox::class.java, "protocol", "getProtocol()Ljetbrains/youtrack/mailbox/persistence/XdMailProtocol;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdMailbox).protocol
    }
    
    /**
     * The value must be a non-null XdMailProtocol, or the cast throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdMailbox).protocol = value as XdMailProtocol
    }
}
