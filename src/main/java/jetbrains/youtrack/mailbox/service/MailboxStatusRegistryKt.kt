/*
 * Extension functions let callers write mailbox.updateStatus(...) and similar instead of obtaining
 * the registry. Each call looks the registry bean up again through ServiceLocator and forwards the
 * receiver mailbox unchanged.
 */
@file:JvmName("MailboxStatusRegistryKt")

package jetbrains.youtrack.mailbox.service

import java.util.Locale

import jetbrains.youtrack.core.l10n.Localization
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.spring.runtime.ServiceLocator

// Bean name is the simple class name with a lower-cased first letter
val statusRegistry: MailboxStatusRegistry
    get() {
        val name = MailboxStatusRegistry::class.java.simpleName
        // For MailboxStatusRegistry this gives "mailboxStatusRegistry"; Locale.ROOT keeps the
        // lower-casing independent of the server's default locale.
        val beanName = "${name.take(1).lowercase(Locale.ROOT)}${name.drop(1)}"
        return ServiceLocator.getBean(beanName) as MailboxStatusRegistry
    }

/**
 * Leaving e null makes the registry log at info instead of warn.
 */
fun XdMailbox.updateStatus(status: Localization, e: Throwable? = null) {
    statusRegistry.updateStatus(this, status, e)
}

fun XdMailbox.updateStatusError(status: Localization, e: Throwable? = null) {
    statusRegistry.updateStatusError(this, status, e)
}

fun XdMailbox.updateFetchedMessagesCount(count: Int) {
    statusRegistry.updateFetchedMessagesCount(this, count)
}

fun XdMailbox.getStatus(): String? {
    return statusRegistry.getStatus(this)
}

fun XdMailbox.getStatusError(): String? {
    return statusRegistry.getStatusError(this)
}

fun XdMailbox.getFetchedMessagesCount(): Int {
    return statusRegistry.getFetchedMessageCount(this)
}

fun XdMailbox.clearStatusError() {
    statusRegistry.clearStatusError(this)
}
