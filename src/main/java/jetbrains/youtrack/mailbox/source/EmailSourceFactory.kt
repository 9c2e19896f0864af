/*
 * Builds the message source for a mailbox rule. Messages awaiting reprocessing come first,
 * followed by the remote source chosen from the mailbox settings, and both are wrapped in a
 * LimitedDelegatingMailSource.
 */
package jetbrains.youtrack.mailbox.source

import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.mailbox.persistence.XdMailProtocol
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.source.office365.Office365EmailSource
import org.springframework.stereotype.Component

@Component
class EmailSourceFactory {
    fun getMailSource(rule: XdMailboxRule): EmailSource = transactionalReadonly {
        LimitedDelegatingMailSource(
                CompositeEmailSource(DatabaseEmailSource(rule.mailbox), getRemoteMailSource(rule))
        )
    }

    private fun getRemoteMailSource(rule: XdMailboxRule): EmailSource {
        // cloudDefault is checked first, so a cloud-default mailbox reads from S3 whatever its
        // protocol. Every mailbox that is neither cloud-default nor Office365 falls back to IMAP.
        return when {
            rule.mailbox.cloudDefault -> AwsSesEmailSource(rule.mailbox)
            rule.mailbox.protocol == XdMailProtocol.OFFICE365 -> Office365EmailSource(rule.mailbox, rule.folder, rule.deleteAfterFetch)
            else -> ImapEmailSource()
        }
    }
}
