/*
 * Adds the CC recipients of incoming helpdesk mail to the ticket's CC users when a seen-message
 * record is created or re-linked. addedSync checks the project type and the auto-create policy.
 * ccWithoutMailboxAddress drops addresses that belong to the mailbox or match the reply-to
 * settings. Each remaining address is resolved to a user and added to the CC property. updatedSync
 * reuses addedSync only while a mail rule context snapshot is present.
 */
package jetbrains.youtrack.mailbox.persistence.listeners

import jetbrains.youtrack.api.heldesk.helpdeskApi
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.mailbox.MailRuleContext
import jetbrains.youtrack.mailbox.mailRuleContextSnapshot
import jetbrains.youtrack.mailbox.persistence.XdAutoCreateUserPolicy
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage
import jetbrains.youtrack.persistent.replyToEmail
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.hasChanges
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class RecipientListener : SelfRegisteredXdListener<XdSeenMessage>() {
  @Autowired
  lateinit var mailRuleContext: MailRuleContext

  override fun addedSync(added: XdSeenMessage) {
    val projectType = added.issue?.project?.type

    if(projectType == XdProjectType.HELPDESK){
      // Without an auto-create user policy there is no way to resolve addresses to users, so no CC
      // is added.
      val autoCreatePolicy = XdAutoCreateUserPolicy.all().firstOrNull() ?: return

      // Addresses that the policy resolves to no user are skipped.
      ccWithoutMailboxAddress(added).forEach { email ->
        autoCreatePolicy.resolveUser(added.issue, null, email).component1()?.let { user ->
          @Suppress("UNCHECKED_CAST")
          (helpdeskApi.ticketCCProperty.getter.call(added.issue) as XdMutableQuery<XdUser>).add(user)
        }
      }
    }
  }

  override fun updatedSync(old: XdSeenMessage, current: XdSeenMessage) {
    if (mailRuleContext.mailRuleContextSnapshot == null) {
      return
    }
    // Rerunning the add path when the message moves to another issue or comment lets the new
    // target get the CCs.
    if (old.hasChanges(XdSeenMessage::issue) || old.hasChanges(XdSeenMessage::comment)) {
      addedSync(current)
    }
  }
  private fun ccWithoutMailboxAddress(message: XdSeenMessage): List<String> {
    return message.recipients.filter {
      when {
        // Each excluding branch logs and then yields false, which drops the address from the list.
        it == message.mailbox.microsoftMailboxAddress -> logger.info("Ignoring CC address $it because it matches mailbox login").let { false }
        it == mailRuleContextSnapshot.to -> logger.info("Ignoring CC address $it because it matches mail rule TO filter").let { false }
        it == mailRuleContextSnapshot.rule.project.replyToEmail -> logger.info("CCListener: ignoring CC address $it because it matches project's reply to setting").let { false }
        it == mailRuleContextSnapshot.rule.replyTo -> logger.info("CCListener: ignoring CC address $it because it matches channel's reply to setting").let { false }
        // This is a prefix match, so any recipient whose text starts with the mailbox login is
        // dropped.
        message.mailbox.login?.let { login -> it.startsWith(login) } == true -> logger.info("Ignoring CC address $it because it matches mailbox login").let { false }
        else -> true
      }
    }
  }

  companion object: KLogging()
}
