/*
 * Enumerates three mail processing outcomes: filtered out, issue created, comment created.
 */
package jetbrains.youtrack.mailbox.persistence

enum class MailProcessingResult {
    FILTERED, ISSUE_CREATED, COMMENT_CREATED
}
