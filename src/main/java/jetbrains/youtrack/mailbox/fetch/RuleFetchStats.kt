/*
 * Counts mail processing results for one mail rule run. It reports the running total to the
 * mailbox status after each message, and logs a summary at the end. record is called once per
 * processed message and logRuleExecuted once after all of them. The counters are never reset, so
 * each instance covers a single run.
 */
package jetbrains.youtrack.mailbox.fetch

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.mailbox.Localization
import jetbrains.youtrack.mailbox.mailRuleContextSnapshot
import jetbrains.youtrack.mailbox.mailboxContext
import jetbrains.youtrack.mailbox.persistence.MailProcessingResult
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.service.updateFetchedMessagesCount
import jetbrains.youtrack.mailbox.service.updateStatus

class RuleFetchStats {

    private var total = 0
    private var filtered = 0

    private var issuesCreated = 0
    private var commentsCreated = 0

    fun record(result: MailProcessingResult) {
        // total counts every result, while results other than the three listed add only to total.
        total++
        when (result) {
            MailProcessingResult.FILTERED ->filtered++
            MailProcessingResult.ISSUE_CREATED -> issuesCreated++
            MailProcessingResult.COMMENT_CREATED -> commentsCreated++
            else -> { }

        }
        // Status and fetched count always show the running total so far. Both updates are skipped
        // when the context has no mailbox.
        transactional {
            val folder = mailRuleContextSnapshot.folder
            val message = if (folder == null) Localization.processedFromDefaultFolder(total) else Localization.processed(total, folder)
            mailboxContext.mailbox?.updateStatus(message)
            mailboxContext.mailbox?.updateFetchedMessagesCount(total)
        }
    }

    fun logRuleExecuted() {
        // When the context has no folder, the word "default" is used in the log line.
        val folder = mailRuleContextSnapshot.folder ?: "default"
        if (total > 0) {
            XdMailbox.logger.info("${mailboxContext.debugString}[Status] Rule for the $folder folder " +
                    "executed. Of $total new emails $filtered filtered, created $issuesCreated issues and $commentsCreated comments.")
        } else {
            XdMailbox.logger.info("${mailboxContext.debugString}[Status] Rule for the $folder folder executed. No new emails found.")
        }
    }
}
