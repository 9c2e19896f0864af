/*
 * Fetches the mailbox notifications service bean by name on each property read.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.springframework.configuration.runtime.ServiceLocator

val mailboxNotificationService: MailboxNotificationsService get() = ServiceLocator.getBean("mailboxNotificationService") as MailboxNotificationsService
