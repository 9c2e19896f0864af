/*
 * Reflective mutable reference to XdMailbox.microsoftClientSecret, read and written through
 * untyped get and set.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdMailboxMicrosoftClientSecretProperty : MutablePropertyReference1Impl(XdMailbox::class.java, "microsoftClientSecret", "getMicrosoftClientSecret()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdMailbox).microsoftClientSecret
    }
    
    /**
     * Only a non-null String passes the cast; null throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdMailbox).microsoftClientSecret = value as String
    }
}
