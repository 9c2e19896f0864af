/*
 * Spring component that plugs mail behaviour into channel notifications. It claims the mailbox
 * channel entity type and uses an issue's summary as the thread subject. For a document that
 * arrived through a mailbox channel in a helpdesk project, it supplies the reply-to address taken
 * from the channel's mailbox rule.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.ChannelNotificationExtension
import jetbrains.youtrack.core.persistent.XdChannel
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.mailbox.persistence.XdMailboxChannel
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Component

@Component
class EmailChannelNotificationExtension : ChannelNotificationExtension {

    override fun getChannelType(): XdEntityType<XdChannel> {
        // The unchecked cast widens the mailbox channel type to the base channel type that the
        // interface signature demands.
        return XdMailboxChannel as XdEntityType<XdChannel>
    }

    override fun defineThreadSubject(container: XdProjectDocument, recipient: XdUser): String? {
        // Documents that are not issues get a null subject.
        return (container as? XdIssue)?.summary
    }

    override fun getReplyToEmail(container: XdProjectDocument): String? {
        // A null result comes back early when the channel is not a mailbox channel or has no rule.
        val rule = (container.channel as? XdMailboxChannel)?.mailboxRule ?: return null
        if (container.project.type != XdProjectType.HELPDESK) return null
        // The rule's replyTo wins. When it is null, the rule's to address is used, so a helpdesk
        // reply always gets some address.
        return rule.replyTo ?: rule.to
    }
}
