/*
 * Read-only view of a mailbox rule's settings; only to, folder and the two commands may be null.
 */
package jetbrains.youtrack.mailbox.management

interface MailboxRuleDescriptor {
    val entityId: String
    val project: String
    val to: String?
    val folder: String?
    val deleteAfterFetch: Boolean
    val newIssueCommand: String?
    val newCommentCommand: String?
    val fromPolicy: String
}
