@file:JvmName("MailboxConfirmationNotificationServiceKt")

package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getMailboxConfirmationNotificationService(): MailboxConfirmationNotificationService =
        ServiceLocator.getBean("mailboxConfirmationNotificationService") as MailboxConfirmationNotificationService
