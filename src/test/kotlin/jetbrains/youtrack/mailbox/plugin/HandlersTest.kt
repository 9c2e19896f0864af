/*
 * Checks how the plug-in answers the host's extension points. The points covered are project
 * cloning, user merging, stored-command listing, locale change, the helpdesk e-mail channel, the
 * issue channel, project state and auto-unload, plus descriptors. Some tests go through the host's
 * REST API with TestHost.call. The others look up the handler among the application context's
 * beans by type and call it inside transactions. The companion makes users, projects and rules,
 * numbered by one shared counter. Each rule gets its own new IMAP mailbox, whose login is also the
 * rule's to address.
 */
package jetbrains.youtrack.mailbox.plugin

import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.heldesk.HelpdeskEmailChannel
import jetbrains.youtrack.api.heldesk.ticketCC
import jetbrains.youtrack.api.hosted.HostedAutoUnloadRestrictor
import jetbrains.youtrack.api.l10n.EntityWithCommandProvider
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.notifications.emailDelimiter
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.charisma.statistics.SimpleProjectStateProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.mailbox.MailRuleContextSnapshot
import jetbrains.youtrack.mailbox.TestHost
import jetbrains.youtrack.mailbox.inContext
import jetbrains.youtrack.mailbox.management.toDescriptor
import jetbrains.youtrack.mailbox.persistence.XdDefaultUserPolicy
import jetbrains.youtrack.mailbox.persistence.XdMailProtocol
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.persistence.XdMailboxChannel
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.persistence.XdPredefinedUserPolicy
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage
import jetbrains.youtrack.mailbox.persistence.XdSeenMessageStatus
import jetbrains.youtrack.mailbox.persistence.filters.XdMailRuleFilterScope
import jetbrains.youtrack.mailbox.persistence.filters.XdSimpleRegexpMailFilter
import jetbrains.youtrack.persistent.XdDeletedUser
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/** The plug-in's handlers of the host's extension points, called as the host calls them. */
class HandlersTest {
    companion object {
        private val count = AtomicInteger()

        @BeforeAll
        @JvmStatic
        fun start() {
            // Reading the property brings the shared host up before the first test.
            TestHost.host
        }

        /**
         * Returns every bean of type T in the host's context, so a test reaches the plug-in's
         * handler without knowing its bean name.
         */
        private inline fun <reified T> beans(): Collection<T> = TestHost.host.context.getBeansOfType(T::class.java).values

        /**
         * Users get only a login and a full name, with no e-mail.
         */
        fun user() = transactional { count.incrementAndGet().let { n -> XdUser.new { login = "handlers$n"; fullName = "Handlers $n" } } }

        fun project(type: XdProjectType = XdProjectType.DEFAULT) = transactional {
            val n = count.incrementAndGet()
            XdProject.new { name = "Handlers $n"; shortName = "HD$n"; this.type = type }
        }

        /**
         * Every call creates a new mailbox, and the rule's to address is that mailbox's login.
         */
        fun rule(project: XdProject, login: String = "handlers${count.incrementAndGet()}@example.com") = transactional {
            val box = XdMailbox.new { protocol = XdMailProtocol.IMAP; host = "localhost"; this.login = login }
            XdMailboxRule.new { name = "rule of $login"; mailbox = box; this.project = project; to = login }
        }
    }

    @Test
    fun `a cloned project gets the rules disabled, with their policy and filters`() {
        val source = project()
        val reporter = user()
        val rule = rule(source)
        transactional {
            rule.fromPolicy = XdDefaultUserPolicy.new(reporter)
            rule.newIssueCommand = "tag mail"
            rule.filters.add(XdSimpleRegexpMailFilter.new { patterns = "urgent"; scope = XdMailRuleFilterScope.BODY })
        }
        val n = count.incrementAndGet()
        // The clone goes through REST, so it runs the host's own clone path, which calls the
        // plug-in's handler.
        val answer = TestHost.call("POST", "admin/projects/${transactional { source.entityId }}/clone", """{"name":"Clone $n","shortName":"HDC$n"}""")
        assertEquals(200, answer.status, answer.body)
        transactional {
            // The clone is found by its short name, and exactly one rule must point at it.
            val cloned = XdMailboxRule.query(XdMailboxRule::project eq XdProject.findByKey("HDC$n")).toList().single()
            // The copy starts disabled while the source rule stays enabled. The copy shares the
            // source's mailbox entity rather than getting a new one.
            assertTrue(cloned.disabled && !rule.disabled)
            assertEquals(rule.mailbox, cloned.mailbox)
            assertEquals("tag mail", cloned.newIssueCommand)
            assertEquals(reporter, (cloned.fromPolicy as XdDefaultUserPolicy).user)
            // Filters are copied, not moved: the copy has the "urgent" pattern and the source
            // still holds its single filter.
            assertEquals(listOf("urgent"), cloned.filters.toList().map { (it as XdSimpleRegexpMailFilter).patterns })
            assertEquals(1, rule.filters.toList().size)
        }
    }

    @Test
    fun `a merged user's rules and policies go to the user merged into, or to the deleted user for the guest`() {
        // Three new users: the first is merged into the second, and the third is merged into the
        // guest.
        val (from, into, fromToGuest) = listOf(user(), user(), user())
        val project = project()
        val (first, second) = listOf(rule(project), rule(project))
        transactional {
            first.maintainer = from
            first.fromPolicy = XdDefaultUserPolicy.new(from)
            second.maintainer = fromToGuest
            second.fromPolicy = XdPredefinedUserPolicy.new(fromToGuest)
        }
        // Entity ids are read inside a transaction because the REST paths need them.
        val (fromId, intoId, toGuestId) = transactional { listOf(from, into, fromToGuest).map { it.entityId } }
        // Each merge must answer 200 before the rules are checked.
        assertEquals(200, TestHost.call("POST", "admin/users/$fromId/merge", """{"id":"$intoId"}""").status)
        val guestId = transactional { XdUser.findUser(XdUser.GUEST_LOGIN)!!.entityId }
        assertEquals(200, TestHost.call("POST", "admin/users/$toGuestId/merge", """{"id":"$guestId"}""").status)
        transactional {
            assertEquals(into, first.maintainer)
            assertEquals(into, (first.fromPolicy as XdDefaultUserPolicy).user)
            // Merging into the guest sends both the maintainer and the predefined policy's user to
            // the deleted-user entity, not to the guest.
            assertEquals(XdDeletedUser.get(), second.maintainer)
            assertEquals(XdDeletedUser.get(), (second.fromPolicy as XdPredefinedUserPolicy).user)
        }
    }

    @Test
    fun `stored commands of rules are listed`() {
        val withCommands = rule(project())
        val without = rule(project())
        transactional { withCommands.newIssueCommand = "tag a"; withCommands.newCommentCommand = "tag b" }
        transactional {
            // Gathers the lists of every provider, keyed by name, so the test does not depend on
            // which bean supplies them.
            val lists = beans<EntityWithCommandProvider>().flatMap { it.getEntitiesWithCommands().toList() }.associateBy { it.name }
            listOf("MailboxRuleIssueCommand" to "newIssueCommand", "MailboxRuleCommentCommand" to "newCommentCommand").forEach { (name, property) ->
                val list = lists.getValue(name)
                assertEquals(listOf(property), list.properties)
                // Each list names one property, and a rule with no stored command is left out of
                // it.
                assertTrue(withCommands in list.entities.toList() && without !in list.entities.toList())
            }
        }
    }

    @Test
    fun `default email delimiters are translated when the server's locale changes`() {
        val (default, own) = listOf(project(), project())
        transactional { own.emailDelimiter = "--- my own ---" }
        // Translators run in ordinal order, each in its own transaction, to move the server locale
        // from English to German.
        beans<ITranslator>().sortedBy { it.ordinal }.forEach { transactional { _ -> it.toLocale(Locale.ENGLISH, Locale.GERMAN) } }
        transactional {
            // Only the default delimiter is translated; one set by hand stays as written.
            assertEquals("Bitte antworten Sie oberhalb dieser Zeile", default.emailDelimiter)
            assertEquals("--- my own ---", own.emailDelimiter)
        }
        // Switching back restores the English default for later tests; here the translators are
        // not sorted.
        beans<ITranslator>().forEach { transactional { _ -> it.toLocale(Locale.GERMAN, Locale.ENGLISH) } }
        transactional { assertEquals("Please enter your reply above this line", default.emailDelimiter) }
    }

    @Test
    fun `the helpdesk email channel gives the CC of an issue's and a comment's e-mail, and whether a rule takes replies`() {
        val project = project(XdProjectType.HELPDESK)
        val rule = rule(project)
        val n = count.incrementAndGet()
        // The channel is looked up by bean name and cast to the host's interface.
        val channel = TestHost.host.context.getBean("helpdeskEmailChannel") as HelpdeskEmailChannel
        // The snapshot is taken inside a transaction, and the issue, the comment and their seen
        // messages are created within its inContext block.
        val snapshot = transactional { MailRuleContextSnapshot(rule) }
        val (issue, comment) = snapshot.inContext { transactional {
            val issue = XdIssue.new(rule.maintainer, project, false) { it.summary = "Help" }
            val comment = XdIssueComment.new("More", issue, rule.maintainer)
            // The issue's seen message has two recipients and no comment, while the comment's has
            // one. getCCEmailsFor returns the recipients of the seen message tied to the issue or
            // comment passed in.
            XdSeenMessage.new { mailbox = rule.mailbox; id = "<i$n@example.com>"; this.issue = issue; recipients = listOf("a$n@example.com", "b$n@example.com") }
            XdSeenMessage.new { mailbox = rule.mailbox; id = "<c$n@example.com>"; this.issue = issue; this.comment = comment; recipients = listOf("c$n@example.com") }
            issue to comment
        } }
        transactional {
            assertEquals(listOf("a$n@example.com", "b$n@example.com"), channel.getCCEmailsFor(issue))
            assertEquals(listOf("c$n@example.com"), channel.getCCEmailsFor(comment))
            assertTrue(channel.hasEmailChannel(issue))
        }
        // Disabling the rule is enough to make hasEmailChannel false for the same issue.
        transactional { rule.disabled = true }
        transactional { assertFalse(channel.hasEmailChannel(issue)) }
    }

    @Test
    fun `CC recipients of a helpdesk ticket's e-mail are added to the ticket, except the mailbox's own address`() {
        val project = project(XdProjectType.HELPDESK)
        val rule = rule(project)
        val n = count.incrementAndGet()
        val snapshot = transactional { MailRuleContextSnapshot(rule) }
        val issue = snapshot.inContext {
            transactional {
                val issue = XdIssue.new(rule.maintainer, project, false) { it.summary = "Ticket" }
                // The mailbox's own login is among the recipients, yet the check below shows it is
                // not added as CC.
                XdSeenMessage.new { mailbox = rule.mailbox; id = "<cc$n@example.com>"; this.issue = issue; recipients = listOf("cc$n@example.com", rule.mailbox.login!!) }
                issue
            }
        }
        // Only the other address ends up in ticketCC.
        transactional { assertEquals(listOf("cc$n@example.com"), issue.ticketCC.toList().map { it.email }) }
    }

    @Test
    fun `an issue shows its mailbox channel to users with the rule project's permission, the channel is never written`() {
        val project = project()
        val rule = rule(project)
        val (issueId, channel) = transactional {
            // findOrNew returns the channel bound to this rule.
            val channel = XdMailboxChannel.findOrNew(rule)
            XdIssue.new(rule.maintainer, project, false) { it.summary = "By mail"; it.channel = channel }.entityId to channel
        }
        // The expected JSON fragment; '$' is written as an expression so that "$type" stays
        // literal in the raw string.
        val shown = transactional { """"channel":{"${'$'}type":"MailboxChannel","id":"${channel.entityId}","name":"${rule.name}"}""" }
        val user = transactional { user().login }
        // A newly made user, given no grants here, sees the channel's type, id and rule name. The
        // guest gets null in its place.
        assertTrue(TestHost.call("GET", "issues/$issueId", user = user).body.contains(shown))
        assertTrue(TestHost.call("GET", "issues/$issueId", user = XdUser.GUEST_LOGIN).body.contains(""""channel":null"""))
        transactional {
            // Even root may not update the channel entity.
            assertFalse(channel.isAccessible(Operation.UPDATE, XdUser.findUser("root")!!))
            // The MailboxChannel resolver is built for the "name" property with empty stub objects
            // and a null argument.
            val resolver = beans<SpecificPropertyValueResolverFactory>().single { it.typeName == "MailboxChannel" }
                .create(object : IterableWrapperFactory {}, null, object : EntityMetaData {}, "name")
            assertEquals(rule.name, resolver.get(channel.entity))
            // The property reports itself not writable, and writing it throws
            // IllegalAccessException.
            assertFalse(resolver.isAccessible(channel.entity, null, true))
            assertThrows<IllegalAccessException> { resolver.set(channel.entity, "other") }
        }
    }

    @Test
    fun `a project counts as using the mailbox while it has an enabled rule, and auto-unload waits for enabled rules`() {
        val project = project()
        val rule = rule(project)
        // Of all state providers, the one whose integration value is "mailbox" is checked.
        val state = beans<SimpleProjectStateProvider>().single { it.integrationValue == "mailbox" }
        val restrictor = beans<HostedAutoUnloadRestrictor>().single()
        transactional {
            assertTrue(state.condition(project))
            // While an enabled rule exists, the restrictor refuses auto-unload.
            assertFalse(restrictor.canAutoUnload())
        }
        transactional { rule.disabled = true }
        // After the rule is disabled, only the project's condition is checked again.
        transactional { assertFalse(state.condition(project)) }
    }

    @Test
    fun `descriptors show a mailbox with its rules and a seen message`() {
        val project = project()
        val rule = rule(project)
        transactional {
            rule.newIssueCommand = "tag x"
            val issue = XdIssue.new(rule.maintainer, project, false) { it.summary = "Described" }
            val message = XdSeenMessage.new { mailbox = rule.mailbox; id = "<d@example.com>"; fromEmail = "d@example.com"; date = 1000; this.issue = issue; status = XdSeenMessageStatus.ISSUE_CREATED }
            // Built inside the same transaction as the seen message, so the descriptors see it.
            val mailbox = rule.mailbox.toDescriptor()
            // The URL is made from the protocol, the mailbox login, the host and the port.
            assertEquals("IMAP://${rule.mailbox.login}@localhost:${rule.mailbox.port}", mailbox.url)
            // A mailbox that has never been fetched reports the status "Idle".
            assertEquals("Idle", mailbox.status)
            assertEquals(listOf(project.name to "tag x"), mailbox.rules.map { it.project to it.newIssueCommand })
            // The rule keeps the policy it was created with, and the descriptor shows that
            // policy's class name.
            assertEquals("XdAutoCreateUserPolicy", mailbox.rules.single().fromPolicy)
            with(message.toDescriptor()) {
                // The seen message's descriptor gives the id, the sender, the date as a timestamp
                // (1000 stored, 1000L read back), the readable issue id and the status's
                // presentation.
                assertEquals(listOf<Any?>("<d@example.com>", "d@example.com", 1000L, issue.idReadable, XdSeenMessageStatus.ISSUE_CREATED.presentation),
                    listOf(id, fromEmail, timestamp.time, issueId, status))
            }
        }
    }
}
