/*
 * Reference to Mailbox.sslKey: get returns the mailbox's StorageEntry, and set assigns a
 * StorageEntry or null, so any other value or a non-Mailbox receiver throws.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.ssl.keystore.StorageEntry

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailboxSslKeyProperty : MutablePropertyReference1Impl(
        Mailbox::class.java,
        "sslKey",
        "getSslKey()Ljetbrains/charisma/ssl/keystore/StorageEntry;",
        0) {
    override fun get(receiver: Any?)= (receiver as Mailbox).sslKey

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Mailbox).sslKey = value as StorageEntry?
    }
}
