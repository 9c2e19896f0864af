/*
 * Supplies helpdesk CC addresses from stored seen messages and reports whether an issue's project
 * has an active mail rule for its reply-to address. Both CC lookups return the recipients of the
 * first matching message.
 */
package jetbrains.youtrack.mailbox.plugin

import jetbrains.youtrack.api.heldesk.HelpdeskEmailChannel
import jetbrains.youtrack.api.notifications.notificationProvider
import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component("helpdeskEmailChannel")
class EmailChannel : HelpdeskEmailChannel {

  override fun getCCEmailsFor(comment: XdComment): List<String> {
    val ccEmails = XdSeenMessage.all().filter { it.comment eq comment }
    return getCcEmails(ccEmails)
  }

  override fun getCCEmailsFor(issue: XdIssue): List<String> {
    // Requiring a null comment picks messages tied to the issue itself rather than to one of its
    // comments.
    val ccEmails = XdSeenMessage.all().filter { it.issue eq issue }.filter { it.comment eq null }
    return getCcEmails(ccEmails)
  }

  private fun getCcEmails(ccEmails: XdQuery<XdSeenMessage>): List<String> {
    // Returns an empty list when no message matches, and only the first match is read.
    return (ccEmails.firstOrNull()?.recipients) ?: emptyList<String>()
  }

  override fun hasEmailChannel(issue: XdIssue): Boolean {
    val project = issue.project
    val replyToEmail: String = notificationProvider.getReplyToEmail(issue, project) ?: return false

    // True only when an enabled rule of the same project listens on the reply-to address; a null
    // reply-to has already returned false.
    if (XdMailboxRule.query(XdMailboxRule::project eq project).query(XdMailboxRule::to eq replyToEmail).firstOrNull(XdMailboxRule::disabled ne true) != null) {
      return true
    }
    return false
  }
}
