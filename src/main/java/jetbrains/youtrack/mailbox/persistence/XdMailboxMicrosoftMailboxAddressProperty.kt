package jetbrains.youtrack.mailbox.persistence

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdMailboxMicrosoftMailboxAddressProperty : MutablePropertyReference1Impl(XdMailbox::class.java, "microsoftMailboxAddress", "getMicrosoftMailboxAddress()Ljava/lang/String;", 0) {
    public override fun get(receiver: Any?): Any? {
        return (receiver as XdMailbox).microsoftMailboxAddress;
    }
    
    public override fun set(receiver: Any?, value: Any?) {
        (receiver as XdMailbox).microsoftMailboxAddress = value as String;
    }
}
