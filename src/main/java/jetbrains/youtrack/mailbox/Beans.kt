/*
 * Exposes the legacy mailbox connection failure tracker bean, looked up on every access.
 */
package jetbrains.youtrack.mailbox

import jetbrains.springframework.configuration.runtime.ServiceLocator

val connectionFailureTracker: MailboxConnectionFailureTracker
    get() = ServiceLocator.getBean("legacyMailboxConnectionFailureTracker") as MailboxConnectionFailureTracker
