/*
 * Spring bean named mailboxGroup; the shown mailbox notification cases look it up by that name as
 * their parent, with group id mailbox.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.NotificationGroup
import org.springframework.stereotype.Component

@Component("mailboxGroup")
class MailboxGroup : NotificationGroup {
    override val id: String
        get() = "mailbox"
}
