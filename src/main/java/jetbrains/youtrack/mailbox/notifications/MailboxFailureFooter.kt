/*
 * Registers the mailbox failure footer template as a Spring bean named
 * mailboxFailureFooterTemplate.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import org.springframework.stereotype.Component

@Component("mailboxFailureFooterTemplate")
class MailboxFailureFooter : AbstractNotificationTemplateDescriptor("mailbox_failure_footer.ftl")
