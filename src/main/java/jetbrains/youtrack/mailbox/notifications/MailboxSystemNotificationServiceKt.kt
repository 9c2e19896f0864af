/*
 * Looks up the mailbox system notification service by bean name on every read of this top-level
 * property.
 */
@file:JvmName("MailboxSystemNotificationServiceKt")

package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.spring.runtime.ServiceLocator

val mailboxSystemNotificationService: MailboxSystemNotificationService
    get() {
        return ServiceLocator.getBean("mailboxSystemNotificationService") as MailboxSystemNotificationService
    }
