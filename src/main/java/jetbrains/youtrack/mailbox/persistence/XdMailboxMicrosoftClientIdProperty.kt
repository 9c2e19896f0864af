/*
 * Reflective mutable reference to XdMailbox.microsoftClientId, read and written through untyped
 * get and set.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdMailboxMicrosoftClientIdProperty : MutablePropertyReference1Impl(XdMailbox::class.java, "microsoftClientId", "getMicrosoftClientId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdMailbox).microsoftClientId
    }
    
    /**
     * The cast accepts only a non-null String; null throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdMailbox).microsoftClientId = value as String
    }
}
