/*
 * Messaging exception type for a message that could not be deleted.
 */
package jetbrains.youtrack.mailbox.source.office365

import javax.mail.MessagingException

class MessageCantBeDeletedException(msg: String?) : MessagingException(msg)
