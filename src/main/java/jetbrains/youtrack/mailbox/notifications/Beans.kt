package jetbrains.youtrack.mailbox.notifications

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getMailboxNotificationService(): MailboxNotificationsService = ServiceLocator.getBean("mailboxNotificationService") as MailboxNotificationsService
