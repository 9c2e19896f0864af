/*
 * Registers the mailbox failure header template, whose local templates are the single injected
 * hello template.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("mailboxFailureHeaderTemplate")
class MailboxFailureHeader : AbstractNotificationTemplateDescriptor("mailbox_failure_header.ftl") {

    @Autowired
    private lateinit var mailboxHelloTemplate: NotificationTemplateDescriptor

    /**
     * Reads the lateinit field when called, so calling this before Spring injects it throws.
     */
    override fun getLocalTemplates() = listOf(mailboxHelloTemplate)
}
