/*
 * Registers the template mailbox_hello.ftl as the Spring bean mailboxHelloTemplate; all behaviour
 * comes from the base descriptor.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import org.springframework.stereotype.Component

@Component("mailboxHelloTemplate")
class MailboxHello : AbstractNotificationTemplateDescriptor("mailbox_hello.ftl")
