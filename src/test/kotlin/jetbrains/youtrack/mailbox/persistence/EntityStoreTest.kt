/*
 * Checks the model's defaults, constraints and cascades as the store applies them at flush. Each
 * transactional block is one flush, so a broken constraint surfaces as
 * ConstraintsValidationException thrown out of transactional. Later checks run in a fresh
 * transaction to see what the flush left. The companion's helpers make a project, a mailbox or a
 * rule with unique names drawn from one counter. start reads TestHost.host so the host is running
 * before any test.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.youtrack.api.notifications.emailDelimiter
import jetbrains.youtrack.api.notifications.supportsEmailDelimiter
import jetbrains.youtrack.api.notifications.useEmailDelimiter
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.mailbox.TestHost
import jetbrains.youtrack.mailbox.persistence.filters.XdMailRuleFilterScope
import jetbrains.youtrack.mailbox.persistence.filters.XdSimpleRegexpMailFilter
import jetbrains.youtrack.persistent.replyToEmail
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.atomic.AtomicInteger

/** The entity rules of the plug-in's model, as the store flushes them. */
class EntityStoreTest {
    companion object {
        private val count = AtomicInteger()

        @BeforeAll
        @JvmStatic
        fun start() {
            // Reading the property is enough to bring the shared host up.
            TestHost.host
        }

        fun project(type: XdProjectType = XdProjectType.DEFAULT) = transactional {
            // The counter is shared with the mailbox helper, so every call gets a new number and
            // short names such as "ST3" never clash.
            val n = count.incrementAndGet()
            XdProject.new { name = "Store $n"; shortName = "ST$n"; this.type = type }
        }

        fun mailbox(login: String = "box${count.incrementAndGet()}@example.com") = transactional {
            XdMailbox.new { protocol = XdMailProtocol.IMAP; host = "localhost"; this.login = login }
        }

        fun rule(mailbox: XdMailbox, project: XdProject) = transactional {
            XdMailboxRule.new { name = "rule"; this.mailbox = mailbox; this.project = project }
        }
    }

    @Test
    fun `a new mailbox is POP on its port with timeouts of 30`() {
        // Only host and login are set; the protocol, the port and both timeouts come from the
        // defaults.
        val mailbox = transactional { XdMailbox.new { host = "localhost"; login = "pop@example.com" } }
        transactional {
            assertEquals(XdMailProtocol.POP, mailbox.protocol)
            assertEquals(110, mailbox.port)
            assertEquals(30, mailbox.connectionTimeOut)
            assertEquals(30, mailbox.socketTimeOut)
        }
    }

    @Test
    fun `required fields and property constraints are checked at flush`() {
        // A mailbox without a host is refused at flush.
        assertThrows<ConstraintsValidationException> { transactional { XdMailbox.new { login = "nohost@example.com" } } }
        // A mailbox marked as the cloud default passes flush without a host.
        transactional { XdMailbox.new { cloudDefault = true; login = "cloud@example.com" } }
        // A seen message without an id is refused. The mailbox it uses is simply the first one in
        // the store.
        assertThrows<ConstraintsValidationException> { transactional { XdSeenMessage.new { mailbox = XdMailbox.all().toList().first() } } }
    }

    @Test
    fun `mailbox settings are one entity whose cron is every two minutes`() = transactional {
        // Reading the settings through get() leaves exactly one settings entity in the store.
        assertEquals("0 0/2 * * * ?", XdMailboxSettings.get().cronExpression)
        assertEquals(1, XdMailboxSettings.all().toList().size)
    }

    @Test
    fun `deleting a mailbox deletes its rules, their filters and policies, and its seen messages`() {
        val mailbox = mailbox()
        val rule = rule(mailbox, project())
        transactional {
            rule.filters.add(XdSimpleRegexpMailFilter.new { patterns = "urgent"; scope = XdMailRuleFilterScope.SUBJECT })
            XdSeenMessage.new { this.mailbox = mailbox; id = "<m1@example.com>" }
        }
        transactional {
            assertEquals(listOf(rule), mailbox.rules.toList())
            assertEquals(1, mailbox.seenMessages.toList().size)
        }
        // The rule already has a policy that the test never set. It is read before the delete so
        // its removal can be checked afterwards.
        val policy = transactional { rule.fromPolicy }
        val filter = transactional { rule.filters.toList().single() }
        transactional { mailbox.delete() }
        transactional {
            // isRemoved is read on the old references to show the cascade reached each of the four
            // entities.
            assertTrue(listOf(mailbox, rule, policy, filter).all { it.isRemoved })
            assertTrue(XdSeenMessage.all().toList().none { it.id == "<m1@example.com>" })
        }
    }

    @Test
    fun `a rule moved to a helpdesk project gets the auto-create policy in place of its own`() {
        val rule = rule(mailbox(), project())
        // A default-user policy replaces the one the rule was created with; the returned reference
        // is checked after the move.
        val old = transactional { rule.fromPolicy = XdDefaultUserPolicy.new(rule.maintainer); rule.fromPolicy }
        val helpdesk = project(XdProjectType.HELPDESK)
        transactional { rule.project = helpdesk }
        transactional {
            // Moving to a helpdesk project swaps in the auto-create policy and deletes the
            // replaced policy entity instead of leaving it behind.
            assertTrue(rule.fromPolicy is XdAutoCreateUserPolicy)
            assertTrue(old.isRemoved)
        }
    }

    @Test
    fun `a filter with an invalid regex is refused`() {
        val rule = rule(mailbox(), project())
        assertThrows<ConstraintsValidationException> {
            // The pattern text holds two lines, and the unclosed group on the second line is
            // enough to refuse the whole filter.
            transactional { rule.filters.add(XdSimpleRegexpMailFilter.new { patterns = "ok\n(unclosed"; scope = XdMailRuleFilterScope.BODY }) }
        }
        // The refused transaction leaves no filter on the rule.
        transactional { assertTrue(rule.filters.toList().isEmpty()) }
    }

    @Test
    fun `a project's email delimiter is on while it has mail rules`() {
        val project = project()
        val mailbox = mailbox("support@example.com")
        transactional {
            // Before any rule exists, the project has the default delimiter text but does not
            // support the delimiter.
            assertEquals("Please enter your reply above this line", project.emailDelimiter)
            assertFalse(project.supportsEmailDelimiter)
        }
        // Turning the delimiter on is refused while the project has no rule.
        assertThrows<ConstraintsValidationException> { transactional { project.useEmailDelimiter = true } }

        // Creating a rule turns both support and use on, and the mailbox login becomes the
        // project's reply-to address.
        val rule = rule(mailbox, project)
        transactional {
            assertTrue(project.supportsEmailDelimiter && project.useEmailDelimiter)
            assertEquals("support@example.com", project.replyToEmail)
        }
        transactional { rule.delete() }
        // Deleting the only rule switches support and use off again.
        transactional { assertFalse(project.supportsEmailDelimiter || project.useEmailDelimiter) }
    }
}
