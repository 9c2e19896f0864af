/*
 * Accessors for the MailboxContext bean: getMailboxContext and mailboxContext throw unless the
 * current thread is inside execute, while inContext enters execute for a mailbox.
 */
@file:JvmName("MailboxContextKt")

package jetbrains.youtrack.mailbox

import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getMailboxContext(): MailboxContext = ServiceLocator.getBean<MailboxContext>().apply {
    if (!threadRunningInContext) throw IllegalStateException("No context set for the current thread")
}

val mailboxContext: MailboxContext
    @JvmName("mailboxContext") get() = getMailboxContext()

fun <T> XdMailbox.inContext(lambda: () -> T) = ServiceLocator.getBean<MailboxContext>().execute(this, lambda)
