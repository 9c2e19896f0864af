@file:JvmName("SendingEmailControllerKt")

package jetbrains.youtrack.mailbox.sendMail

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getSendingEmailController(): SendingEmailController {
  val name = "sendingEmailController";
  return ServiceLocator.getBean(name) as SendingEmailController
}
