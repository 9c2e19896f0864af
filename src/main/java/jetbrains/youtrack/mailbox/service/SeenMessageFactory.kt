/*
 * Records the outcome of processing each fetched email as a seen-message entity in the mailbox of
 * the current mail rule. Every outcome method goes through createSeenMessage, which finds or
 * creates the entity by message id, clears its issue, comment and user login, and sets the status.
 * Methods that carry an issue, comment or user then fill those fields inside the same transaction.
 * findRelatedMessage reads earlier records from that same mailbox, so all calls depend on
 * mailRuleContextSnapshot holding the current rule.
 */
package jetbrains.youtrack.mailbox.service

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

import javax.mail.MessagingException

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.mailbox.mailRuleContextSnapshot
import jetbrains.youtrack.mailbox.mailboxContext
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage
import jetbrains.youtrack.mailbox.persistence.XdSeenMessageStatus
import jetbrains.youtrack.persistent.XdIssueComment

import kotlinx.dnq.query.contains
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

import mu.KLogging

import org.springframework.stereotype.Component

@Component
class SeenMessageFactory {

  companion object : KLogging()

  /**
   * Re-read from the context snapshot on every access rather than cached, so it follows whichever
   * rule is current.
   */
  private val mailbox: XdMailbox
    get() = mailRuleContextSnapshot.rule.mailbox

  /**
   * Direct id lookup wins; only when it finds nothing is the linked-id query run, yielding its
   * first match or null.
   */
  fun findRelatedMessage(messageId: String): XdSeenMessage? = transactionalReadonly {
    // Falls back to a message that lists this id among its linked ids
    mailbox.findSeenMessage(messageId)
      ?: mailbox.seenMessages.query(XdSeenMessage::linkedIds contains messageId).firstOrNull()
  }

  fun issueCreated(message: FetchedMessage, issue: XdIssue, suspiciousEmail: Boolean): XdSeenMessage {
    return transactional {
      val seenMessage = createSeenMessage(message, XdSeenMessageStatus.ISSUE_CREATED)
      seenMessage.issue = issue
      // Marks this message as the one that created the issue; commentCreated leaves this flag
      // untouched.
      seenMessage.issueRoot = true
      seenMessage.userLogin = issue.reporter.login
      seenMessage.suspicious = suspiciousEmail
      // Removes the mailbox's own login from the recipient set so the mailbox is not recorded as
      // one of its own recipients.
      seenMessage.recipients = message.allRecipients - (mailboxContext.login ?: "")

      return@transactional seenMessage
    }
  }

  fun commentCreated(message: FetchedMessage, comment: XdIssueComment, suspiciousEmail: Boolean): XdSeenMessage {
    return transactional {
      val seenMessage = createSeenMessage(message, XdSeenMessageStatus.COMMENT_CREATED)
      seenMessage.issue = comment.issue
      seenMessage.comment = comment
      seenMessage.userLogin = comment.author.login
      seenMessage.suspicious = suspiciousEmail
      seenMessage.recipients = message.allRecipients - (mailboxContext.login ?: "")

      return@transactional seenMessage
    }
  }

  fun autoReply(message: FetchedMessage, issue: XdIssue): XdSeenMessage {
    return transactional {
      val seenMessage = createSeenMessage(message, XdSeenMessageStatus.AUTO_REPLY_ATTACHED)
      seenMessage.issue = issue
      seenMessage.userLogin = issue.reporter.login
      seenMessage
    }
  }

  /**
   * The issue may be null, in which case the record keeps no issue and a null user login.
   */
  fun youtrackNotification(message: FetchedMessage, issue: XdIssue?): XdSeenMessage {
    return transactional {
      val seenMessage = createSeenMessage(message, XdSeenMessageStatus.YOUTRACK_NOTIFICATION)
      seenMessage.issue = issue
      seenMessage.userLogin = issue?.reporter?.login
      seenMessage
    }
  }

  /**
   * These status-only outcomes return createSeenMessage's result directly, with issue, comment and
   * user login cleared.
   */
  fun filteredByRecipient(message: FetchedMessage): XdSeenMessage {
    return createSeenMessage(message, XdSeenMessageStatus.FILTERED_BY_RECIPIENT)
  }

  fun filteredByRegex(message: FetchedMessage): XdSeenMessage {
    return createSeenMessage(message, XdSeenMessageStatus.FILTERED_BY_REGEX)
  }

  fun filteredAsSpam(message: FetchedMessage): XdSeenMessage {
    return createSeenMessage(message, XdSeenMessageStatus.SPAM)
  }

  fun filteredTooOld(message: FetchedMessage): XdSeenMessage {
    return createSeenMessage(message, XdSeenMessageStatus.FILTERED_TOO_OLD)
  }

  fun filteredForwardingTest(message: FetchedMessage): XdSeenMessage {
    return createSeenMessage(message, XdSeenMessageStatus.FILTERED_FORWARDING_TEST)
  }

  fun unresolvedUser(message: FetchedMessage): XdSeenMessage {
    return createSeenMessage(message, XdSeenMessageStatus.UNRESOLVED_USER)
  }

  fun invalidEmailFormat(message: FetchedMessage): XdSeenMessage {
    return createSeenMessage(message, XdSeenMessageStatus.INVALID_EMAIL_FORMAT)
  }

  /**
   * Only the sender's login is kept; no issue or comment is linked.
   */
  fun fromBannedUser(message: FetchedMessage, user: XdUser): XdSeenMessage {
    return transactional {
      val seenMessage = createSeenMessage(message, XdSeenMessageStatus.BANNED_USER)
      seenMessage.userLogin = user.login
      seenMessage
    }
  }

  fun noPermissionsUser(message: FetchedMessage, user: XdUser): XdSeenMessage {
    return transactional {
      val seenMessage = createSeenMessage(message, XdSeenMessageStatus.NO_PERMISSIONS_USER)
      seenMessage.userLogin = user.login
      seenMessage
    }
  }

  fun commandFailed(message: FetchedMessage): XdSeenMessage {
    return createSeenMessage(message, XdSeenMessageStatus.COMMAND_FAILED)
  }

  fun workflowFailed(message: FetchedMessage): XdSeenMessage {
    return createSeenMessage(message, XdSeenMessageStatus.WORKFLOW_FAILED)
  }

  private fun createSeenMessage(message: FetchedMessage, status: XdSeenMessageStatus): XdSeenMessage {
    return transactional {
      // Captured before the init block, because inside XdSeenMessage.new the name mailbox resolves
      // to the new entity's own property rather than this class's getter.
      val contextMailbox = mailbox
      // An existing record with the same id is reused, so reprocessing a message updates its
      // status instead of creating a duplicate.
      val seenMessage = mailbox.findSeenMessage(message.id) ?: XdSeenMessage.new {
        id = message.id
        date = message.receivedDate

        // An unparsable sender header is stored as an empty value rather than aborting the record.
        fromEmail = try {
          message.fromEmail
        } catch (e: MessagingException) {
          ""
        }

        // On failure the warning is logged and creation continues; subject is assigned only after
        // writeTo succeeds, so a failed write leaves both fields unset.
        try {
          val stream = ByteArrayOutputStream()
          message.message.writeTo(stream)
          sourceEmail = stream.toString(StandardCharsets.UTF_8.name())
          subject = message.subject
        } catch (e: Exception) {
          logger.warn("[" + message.toDebugString() + "] Failed to serialize email", e)
        }

        // Stores closely related ids so findRelatedMessage can later match messages that reference
        // them.
        addLinkedIds(message.relatedIds.closelyRelated)

        // Links both directions: the entity joins the mailbox's collection and points back to that
        // mailbox.
        contextMailbox.seenMessages.add(this)
        mailbox = contextMailbox
      }
      // Cleared on every call so a reused record does not keep links from an earlier outcome;
      // callers set the ones they need afterwards.
      seenMessage.issue = null
      seenMessage.comment = null
      seenMessage.userLogin = null
      seenMessage.status = status
      seenMessage
    }
  }
}
