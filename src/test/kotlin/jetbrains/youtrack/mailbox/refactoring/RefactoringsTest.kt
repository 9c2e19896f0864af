/*
 * Checks that the mailbox plug-in's refactorings move data from raw properties the model no longer
 * has into the current model. One transaction creates a project, an IMAP mailbox, two rules and
 * two seen messages, and writes the old properties straight through XdStore. The refactorings are
 * taken from the MailboxRefactoringList bean and run one by one, each in its own transaction. A
 * last transaction reads the migrated values from the rules and messages, which are carried out of
 * the first transaction as a pair.
 */
package jetbrains.youtrack.mailbox.refactoring

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.mailbox.TestHost
import jetbrains.youtrack.mailbox.persistence.XdMailProtocol
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.persistence.XdMailboxSettings
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage
import jetbrains.youtrack.mailbox.persistence.XdSpamFilterMode
import jetbrains.youtrack.mailbox.persistence.filters.XdMailRuleFilterScope
import jetbrains.youtrack.mailbox.persistence.filters.XdSimpleRegexpMailFilter
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.toList
import kotlinx.dnq.store.StoredEntity
import kotlinx.dnq.store.XdStore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The plug-in's refactorings on data stored in the older form (raw properties that the model no longer has). */
class RefactoringsTest {
    /**
     * Writes a property by name on the underlying stored entity, so the test can set values the Xd
     * model has no field for; the value may be null, as with the second message's related ids.
     */
    private fun XdEntity.setLegacy(name: String, value: Any?) = XdStore.set(entity as StoredEntity, name, value)

    @Test
    fun `the refactorings migrate dates, related ids, regex filters and subjects of the older form`() {
        // Reading the host starts the shared test host before any transaction is opened.
        TestHost.host
        val (rules, messages) = transactional {
            val project = XdProject.new { name = "Legacy"; shortName = "LEGACY" }
            val mailbox = XdMailbox.new { protocol = XdMailProtocol.IMAP; host = "localhost"; login = "legacy@example.com" }
            // Creates two rules that differ only in autoReplyRegexes. The first should end with
            // one regex filter; the second has only the filter flags and should end with none.
            val rules = listOf(true, false).map { withRegexes ->
                XdMailboxRule.new { this.mailbox = mailbox; this.project = project; spamFilterMode = XdSpamFilterMode.NONE }.apply {
                    setLegacy("filterByRegexes", true)
                    if (withRegexes) setLegacy("autoReplyRegexes", "out of office\nvacation")
                    setLegacy("applyFilterToBody", true)
                }
            }
            // The first message holds two ids in one space-separated string. The second has null,
            // which should turn into an empty set of linked ids.
            val messages = listOf("<related@example.com> <thread@example.com>", null).map { related ->
                XdSeenMessage.new { this.mailbox = mailbox; id = "<legacy$related@example.com>" }.apply {
                    setLegacy("recieveDate", 1_500_000_000_000L)
                    setLegacy("relatedIds", related)
                }
            }
            // Only the first message gets a source with an RFC 2047 encoded Subject header; the
            // subject asserted below is expected to be taken from it.
            messages[0].sourceEmail = "Subject: =?UTF-8?B?R3LDvMOfZQ==?=\r\n\r\nHello\r\n"
            // the refactorings run once over a database of the older form: the other messages get their date in it too
            XdSeenMessage.all().toList().filter { it.entity.getProperty("recieveDate") == null }.forEach { it.setLegacy("recieveDate", it.date) }
            // A five-minute cron, so the test can check below that the refactorings leave it as
            // set.
            XdMailboxSettings.get().cronExpression = "0 0/5 * * * ?"
            rules to messages
        }

        // The refactorings run in the order the bean lists them. If one throws, the loop stops,
        // and the refactorings before it stay committed.
        TestHost.host.context.getBean(MailboxRefactoringList::class.java).refactorings.forEach { transactional { _ -> it.apply() } }

        transactional {
            // Both messages had the same old recieveDate, so both dates come out equal to it.
            assertEquals(listOf(1_500_000_000_000L, 1_500_000_000_000L), messages.map { it.date })
            assertEquals(listOf(setOf("related@example.com", "thread@example.com"), emptySet()), messages.map { it.linkedIds.toSet() })
            assertEquals("Grüße", messages[0].subject)
            val filter = rules[0].filters.toList().single() as XdSimpleRegexpMailFilter
            // The first rule's filter keeps the regex text as its patterns, covers subject and
            // body because applyFilterToBody was set, and has acceptMatched true.
            assertEquals(listOf<Any>("out of office\nvacation", XdMailRuleFilterScope.SUBJECT_AND_BODY, true), listOf(filter.patterns, filter.scope, filter.acceptMatched))
            assertTrue(rules[1].filters.toList().isEmpty())
            // Both rules end with MARK_TICKETS, although both were created with NONE.
            assertEquals(listOf(XdSpamFilterMode.MARK_TICKETS, XdSpamFilterMode.MARK_TICKETS), rules.map { it.spamFilterMode })
            // own (not cloud) mailboxes are there: the fetch interval stays as set
            assertEquals("0 0/5 * * * ?", XdMailboxSettings.get().cronExpression)
            // Sets a different interval after the check, leaving the settings with that value for
            // the tests that run later.
            XdMailboxSettings.get().cronExpression = "0 0/2 * * * ?"
        }
    }
}
