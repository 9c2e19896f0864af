/*
 * Read-only view of a mailbox: identity, address, fetch status, timing and rules.
 */
package jetbrains.youtrack.mailbox.management

import java.util.Date

interface MailboxDescriptor {
    val entityId: String
    val url: String
    val status: String
    val lastFetchStart: Date
    val lastFetchFinish: Date
    val rules: List<MailboxRuleDescriptor>
}
