/*
 * Fetches the UserActionJobContainer bean named userActionJobContainer from the service locator on
 * every call.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.persistent.UserActionJobContainer
import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getUserActionJobContainer() : UserActionJobContainer = ServiceLocator.getBean<UserActionJobContainer>("userActionJobContainer")
