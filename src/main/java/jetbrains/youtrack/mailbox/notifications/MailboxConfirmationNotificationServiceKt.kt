/*
 * Exposes the confirmation service bean to Kotlin callers, looked up by name on each access.
 */
@file:JvmName("MailboxConfirmationNotificationServiceKt")

package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.spring.runtime.ServiceLocator

val mailboxConfirmationNotificationService: MailboxConfirmationNotificationService get() =
        ServiceLocator.getBean("mailboxConfirmationNotificationService") as MailboxConfirmationNotificationService
