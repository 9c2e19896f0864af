/*
 * Resolves the EmailSender bean by name on every access.
 */
@file:JvmName("EmailSenderKt")

package jetbrains.youtrack.mailbox.sendMail

import jetbrains.youtrack.spring.runtime.ServiceLocator

val emailSender: EmailSender
    get() = ServiceLocator.getBean("emailSender") as EmailSender
