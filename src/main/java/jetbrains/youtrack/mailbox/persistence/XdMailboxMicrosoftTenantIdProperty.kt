/*
 * Reflective mutable reference to XdMailbox.microsoftTenantId, read and written through untyped
 * get and set.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdMailboxMicrosoftTenantIdProperty : MutablePropertyReference1Impl(XdMailbox::class.java, "microsoftTenantId", "getMicrosoftTenantId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdMailbox).microsoftTenantId
    }
    
    /**
     * The value must be a non-null String, or the cast throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdMailbox).microsoftTenantId = value as String
    }
}
