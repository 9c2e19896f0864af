/*
 * Copies a project's mailbox rules onto another project when the project is cloned. clone queries
 * the rules attached to the source project and creates one new rule for each, bound to the target
 * project and carrying over the mailbox, maintainer, folder, addresses, commands, flags and
 * filters. The sender policy is not shared between the two rules: cloneFromPolicy builds a new
 * policy entity of the same kind, so each rule points to its own policy.
 */
package jetbrains.youtrack.mailbox.plugin

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.mailbox.persistence.XdAutoCreateUserPolicy
import jetbrains.youtrack.mailbox.persistence.XdDefaultUserPolicy
import jetbrains.youtrack.mailbox.persistence.XdFromPolicy
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.persistence.XdPredefinedUserPolicy
import jetbrains.youtrack.project.ProjectCloneHandler

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

@Component
class MailboxRuleProjectCloneHandler : ProjectCloneHandler {

    override val prerequisites: ProjectCloneHandler.Prerequisites
        get() = ProjectCloneHandler.Prerequisites.NONE

    override fun clone(source: XdProject, target: XdProject) {
        // toList fixes the set of source rules before any new rule is created inside the loop. A
        // source project with no rules leaves the target unchanged.
        XdMailboxRule.all().filter { it.project eq source }.toList().forEach { sourceRule ->
            // Cloned rules start disabled
            XdMailboxRule.new {
                disabled = true
                project = target
                mailbox = sourceRule.mailbox
                maintainer = sourceRule.maintainer
                fromPolicy = sourceRule.cloneFromPolicy()
                folder = sourceRule.folder
                to = sourceRule.to
                replyTo = sourceRule.replyTo
                doNotDiscardBracketsContents = sourceRule.doNotDiscardBracketsContents
                filterAutoReplies = sourceRule.filterAutoReplies
                deleteAfterFetch = sourceRule.deleteAfterFetch
                newIssueCommand = sourceRule.newIssueCommand
                newCommentCommand = sourceRule.newCommentCommand
                // Each filter is added through its own clone() call, not by adding the source
                // rule's filter entities directly.
                sourceRule.filters.asSequence().forEach { filter -> filters.add(filter.clone()) }
                originalTimestamps = sourceRule.originalTimestamps
                plainTextDescription = sourceRule.plainTextDescription
                spamFilterMode = sourceRule.spamFilterMode
            }
        }
    }

    /**
     * Picks the new policy by the runtime type of the source policy. The two kinds that carry a
     * user keep the same user reference. Any other kind makes error throw IllegalStateException,
     * which propagates out of clone.
     */
    private fun XdMailboxRule.cloneFromPolicy(): XdFromPolicy {
        val fromPolicy = this.fromPolicy
        return when (fromPolicy) {
            is XdAutoCreateUserPolicy -> XdAutoCreateUserPolicy.new()

            is XdPredefinedUserPolicy -> XdPredefinedUserPolicy.new {
                user = fromPolicy.user
            }

            is XdDefaultUserPolicy -> XdDefaultUserPolicy.new {
                user = fromPolicy.user
            }

            else -> error("Can't clone From Policy for mailbox integration: $fromPolicy")
        }
    }
}
