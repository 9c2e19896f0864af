/*
 * Fetches the bean named sendingEmailController from ServiceLocator; a bean of another type makes
 * the cast throw ClassCastException.
 */
@file:JvmName("SendingEmailControllerKt")

package jetbrains.youtrack.mailbox.sendMail

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getSendingEmailController(): SendingEmailController {
  return ServiceLocator.getBean("sendingEmailController") as SendingEmailController
}
