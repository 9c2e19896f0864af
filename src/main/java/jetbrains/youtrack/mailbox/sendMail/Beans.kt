/*
 * Getters that look up named beans from ServiceLocator on every read and cast them to their
 * expected types.
 */
package jetbrains.youtrack.mailbox.sendMail

import jetbrains.springframework.configuration.runtime.ServiceLocator

val emailSender: EmailSender get() = ServiceLocator.getBean("emailSender") as EmailSender

val sendingEmailController: SendingEmailController get() = ServiceLocator.getBean("sendingEmailController") as SendingEmailController
