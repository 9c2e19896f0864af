/*
 * Reflective mutable reference to XdMailbox.cloudDefault, reading and writing it through get and
 * set.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdMailboxCloudDefaultProperty : MutablePropertyReference1Impl(XdMailbox::class.java, "cloudDefault", "getCloudDefault()Z", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdMailbox).cloudDefault
    }
    
    /**
     * The value must be a non-null Boolean, or the cast throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdMailbox).cloudDefault = value as Boolean
    }
}
