package jetbrains.youtrack.mailbox.persistence.filters

import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.mailRuleContextSnapshot

import org.jsoup.Jsoup

private val extractSummary = { message: FetchedMessage -> message.subject }

private val extractBody = { message: FetchedMessage ->
  val strippedTextBody = message.getStrippedTextBody(
    message.getFromEmails(mailRuleContextSnapshot.to),
    mailRuleContextSnapshot.plainTextDescription
  ) ?: ""
  Jsoup.parse(strippedTextBody).text()
}
