/*
 * Immutable snapshot of one mailbox; as a data class it compares by value, and Serializable lets
 * instances be written out.
 */
package jetbrains.youtrack.mailbox.management

import java.io.Serializable
import java.util.Date

data class MailboxDescriptorImpl(
        override val entityId: String,
        override val url: String,
        override val lastFetchStart: Date,
        override val lastFetchFinish: Date,
        override val status: String,
        override val rules: List<MailboxRuleDescriptor>): MailboxDescriptor, Serializable
