/*
 * Decides access to mailbox channels as a Spring component, registered for the XdMailboxChannel
 * entity type. A read is allowed when the user holds PRIVATE_READ_ISSUE in the project of the
 * channel's mailbox rule.
 */
package jetbrains.youtrack.mailbox.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PerTypeEntitySecurity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.isRead
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.mailbox.persistence.XdMailboxChannel
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Component

@Component
class MailboxChannelSecurity : PerTypeEntitySecurity<XdMailboxChannel> {
    override fun getXdEntityType(): XdEntityType<XdMailboxChannel> {
        return XdMailboxChannel
    }

    override fun isAccessible(xdEntity: XdMailboxChannel, operation: Operation, user: XdUser): Boolean {
        if (operation.isRead()) {
            return security.hasPermission(user, Permission.PRIVATE_READ_ISSUE, xdEntity.mailboxRule.project)
        }
        // Every operation that is not a read is refused, whatever permissions the user has.
        return false
    }
}
