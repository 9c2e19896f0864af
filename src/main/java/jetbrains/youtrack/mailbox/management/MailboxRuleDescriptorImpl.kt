/*
 * Immutable data-class implementation of MailboxRuleDescriptor, with value-based equals, hashCode
 * and copy; every property is a String or Boolean, so instances serialize.
 */
package jetbrains.youtrack.mailbox.management

import java.io.Serializable

data class MailboxRuleDescriptorImpl(
        override val entityId: String,
        override val project: String,
        override val to: String?,
        override val folder: String?,
        override val deleteAfterFetch: Boolean,
        override val newIssueCommand: String?,
        override val newCommentCommand: String?,
        override val fromPolicy: String): MailboxRuleDescriptor, Serializable
