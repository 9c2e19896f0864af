/*
 * Looks up the bean "mailboxLifecycle" on each access.
 */
@file:JvmName("BeansKt")

package jetbrains.youtrack.mailbox.fetch

import jetbrains.youtrack.spring.runtime.ServiceLocator

val mailboxLifecycle get() = ServiceLocator.getBean("mailboxLifecycle") as MailboxLifecycle
