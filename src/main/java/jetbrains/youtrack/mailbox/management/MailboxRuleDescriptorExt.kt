/*
 * Converts a stored mailbox rule into a descriptor of plain strings, reporting its from-policy by
 * runtime class simple name.
 */
@file:JvmName("MailboxRuleDescriptorKt")

package jetbrains.youtrack.mailbox.management

import jetbrains.youtrack.mailbox.persistence.XdMailboxRule

fun XdMailboxRule.toDescriptor() =
        MailboxRuleDescriptorImpl(entityId.toString(), project.name, to, folder, deleteAfterFetch,
                newIssueCommand, newCommentCommand, fromPolicy.javaClass.simpleName)
