/*
 * Read-only view of a message already seen by the mailbox, for management.
 */
package jetbrains.youtrack.mailbox.management

import java.util.Date

interface SeenMessageDescriptor {
    val entityId: String
    val id: String
    val fromEmail: String?
    val timestamp: Date
    val issueId: String?
    val status: String?
}
