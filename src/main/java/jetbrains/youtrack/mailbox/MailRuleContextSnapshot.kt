/*
 * Copies a mailbox rule's settings, plus its project's email-delimiter settings, into fields that
 * are read once at construction rather than on each access.
 */
package jetbrains.youtrack.mailbox

import jetbrains.youtrack.api.notifications.formattedEmailDelimiter
import jetbrains.youtrack.api.notifications.formattedHtmlEmailDelimiter
import jetbrains.youtrack.api.notifications.useEmailDelimiter
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.persistence.filters.XdMailRuleFilter
import kotlinx.dnq.query.firstOrNull

class MailRuleContextSnapshot(mailboxRule: XdMailboxRule) {

    /**
     * The rule entity itself is kept alongside the copied values.
     */
    val rule = mailboxRule
    val fromPolicy = mailboxRule.fromPolicy
    val folder = mailboxRule.folder
    val to = mailboxRule.to
    val doNotDiscardBracketsContents = mailboxRule.doNotDiscardBracketsContents
    val filterAutoReplies = mailboxRule.filterAutoReplies
    val deleteAfterFetch = mailboxRule.deleteAfterFetch
    val newIssueCommand = mailboxRule.newIssueCommand
    val newCommentCommand = mailboxRule.newCommentCommand
    /**
     * Only the rule's first filter is used, and the value is null when the rule has none.
     */
    val mailFilter = mailboxRule.filters.firstOrNull<XdMailRuleFilter>()?.filter
    val checkLogWarning = mailboxRule.checkLogWarning
    val fewUsersWarning = mailboxRule.fewUsersWarning
    val originalTimestamps = mailboxRule.originalTimestamps
    val plainTextDescription = mailboxRule.plainTextDescription
    /**
     * These three delimiter fields come from the rule's project, not from the rule itself.
     */
    val useEmailDelimiter = mailboxRule.project.useEmailDelimiter
    val emailDelimiter = mailboxRule.project.formattedEmailDelimiter
    val htmlEmailDelimiter = mailboxRule.project.formattedHtmlEmailDelimiter

}
