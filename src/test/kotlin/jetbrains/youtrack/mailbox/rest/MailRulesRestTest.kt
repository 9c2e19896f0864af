/*
 * Drives the mail rule, cron, source e-mail, project sub-resource and forwarding-check endpoints
 * over HTTP and checks the JSON they return. Each test creates its own mailboxes and projects in
 * short transactions through storedMailbox and project. It then calls the endpoints through ok,
 * which requires status 200 and parses the body, or through call where a different status is
 * expected. Requests run as the default user unless a user is passed, as in the project leader
 * test. The shared host and the GreenMail user are set up once, through MailboxesRestTest.start,
 * before any test runs.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.mailbox.TestHost.call
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage
import jetbrains.youtrack.mailbox.rest.MailboxesRestTest.Companion.M
import jetbrains.youtrack.mailbox.rest.MailboxesRestTest.Companion.json
import jetbrains.youtrack.mailbox.rest.MailboxesRestTest.Companion.ok
import jetbrains.youtrack.mailbox.rest.MailboxesRestTest.Companion.storedMailbox
import jetbrains.youtrack.mailbox.rest.MailboxesRestTest.Companion.texts
import jetbrains.youtrack.persistent.XdIssueComment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Mail rules, the cron, source e-mails, the project sub-resources and the forwarding check over HTTP. */
class MailRulesRestTest {
    /**
     * Reuses the setup of MailboxesRestTest, so this class can also run on its own.
     */
    companion object {
        @BeforeAll
        @JvmStatic
        fun start() = MailboxesRestTest.start()
    }

    /**
     * Creates the project in its own transaction and returns the entity; callers read its entityId
     * in a separate transaction.
     */
    private fun project(shortName: String) = transactional { XdProject.new { name = "Rest $shortName"; this.shortName = shortName } }

    /**
     * Builds the JSON body of a new rule with root as maintainer. The extra text is inserted
     * before the closing brace, so it has to start with a comma, as it does at every call.
     */
    private fun rule(name: String, mailboxId: String, projectId: String, extra: String = "") =
        """{"name":"$name","mailbox":{"id":"$mailboxId"},"project":{"id":"$projectId"},"maintainer":{"login":"root"}$extra}"""

    @Test
    fun `rules are created with filters, policy and spam mode, listed, read, updated and deleted, a bad regex is refused`() {
        val mailboxId = transactional { storedMailbox("rules@example.com").entityId }
        val projectId = transactional { project("RRULE").entityId }
        // The fields requested decide which parts of the answer the assertions below are able to
        // read.
        val fields = "fields=id,name,project(shortName),maintainer(login),spamFilterMode(name),policy(presentation,user(login)),filters(patterns,scope(name))"
        // The expression ${'$'} puts a literal dollar sign into the raw string, so the filter is
        // sent with its type key set to SimplePatternMailFilter.
        val first = ok("POST", "$M/rules?$fields", rule("first", mailboxId, projectId,
            ""","spamFilterMode":{"name":"NONE"},"filters":[{"${'$'}type":"SimplePatternMailFilter","patterns":"^spam","scope":{"name":"SUBJECT"}}]"""))
        assertEquals("RRULE", first["project"]["shortName"].asText())
        assertEquals("root", first["maintainer"]["login"].asText())
        assertEquals("NONE", first["spamFilterMode"]["name"].asText())
        // No policy was sent, so this is the policy a new rule gets: SENDER_OR_NEW_USER.
        assertEquals("SENDER_OR_NEW_USER", first["policy"]["presentation"].asText())
        assertEquals("SUBJECT", first["filters"][0]["scope"]["name"].asText())
        val id = first["id"].asText()
        // The second rule is created through the mailbox's own rules resource. The mailbox then
        // lists both rules in the order they were created.
        val second = ok("POST", "$M/mailboxes/$mailboxId/rules?fields=id", rule("second", mailboxId, projectId))["id"].asText()
        assertEquals(listOf("first", "second"), ok("GET", "$M/mailboxes/$mailboxId/rules?fields=name").texts("name"))
        assertTrue(ok("GET", "$M/rules?fields=id").texts("id").containsAll(listOf(id, second)))

        // The update sends only the parts being changed; the filter list it carries replaces the
        // old one, as the single filter asserted below shows.
        val updated = ok("POST", "$M/rules/$id?$fields", """{"policy":{"presentation":"ALWAYS_PREDEFINED","user":{"login":"root"}},
            "filters":[{"${'$'}type":"SimplePatternMailFilter","patterns":"^ok","scope":{"name":"BODY"}}]}""")
        assertEquals("root", updated["policy"]["user"]["login"].asText())
        assertEquals("^ok", updated["filters"].single()["patterns"].asText())
        // An unbalanced bracket is not a valid regex, so the update is refused with 400.
        assertEquals(400, call("POST", "$M/rules/$id",
            """{"filters":[{"${'$'}type":"SimplePatternMailFilter","patterns":"([a","scope":{"name":"BODY"}}]}""").status)
        // The refused update changed nothing: the filter still has the pattern from the last
        // successful update.
        assertEquals("^ok", ok("GET", "$M/rules/$id?$fields")["filters"].single()["patterns"].asText())
        // Reads the id of the remaining filter so the next request can address it directly.
        val filter = ok("GET", "$M/rules/$id?fields=filters(id)")["filters"].single()["id"].asText()
        assertEquals(400, call("POST", "$M/rules/$id", // the filter after the failed request above
            """{"filters":[{"${'$'}type":"SimplePatternMailFilter","id":"$filter","patterns":"now(invalid"}]}""").status)
        // A null pattern is refused as well.
        assertEquals(400, call("POST", "$M/rules/$id",
            """{"filters":[{"${'$'}type":"SimplePatternMailFilter","patterns":null,"scope":{"name":"BODY"}}]}""").status)

        // Deleting returns 204 with no body and leaves only the first rule on the mailbox.
        assertEquals(204, call("DELETE", "$M/rules/$second").status)
        assertEquals(listOf("first"), ok("GET", "$M/mailboxes/$mailboxId/rules?fields=name").texts("name"))
    }

    @Test
    fun `the cron is read and changed, an invalid expression is refused`() {
        // Saves the current cron and puts it back in finally, so other tests see it unchanged
        // whatever happens here.
        val cron = ok("GET", "$M/cron")["cronExpression"].asText()
        try {
            assertEquals("0 0/5 * * * ?", ok("POST", "$M/cron", """{"cronExpression":"0 0/5 * * * ?"}""")["cronExpression"].asText())
            // Text that is not a cron expression is refused, and the stored value stays as last
            // set.
            assertEquals(400, call("POST", "$M/cron", """{"cronExpression":"every minute"}""").status)
            assertEquals("0 0/5 * * * ?", ok("GET", "$M/cron")["cronExpression"].asText())
        } finally {
            ok("POST", "$M/cron", """{"cronExpression":"$cron"}""")
        }
    }

    @Test
    fun `the source e-mail of an issue and of a comment is answered as message-rfc822, else 404`() {
        // Two seen messages give the issue and its comment a source e-mail. A second issue in the
        // same project gets none.
        val (issue, comment, plain) = transactional {
            val project = project("RSRC")
            val root = XdUser.findUser("root")!!
            val mailbox = storedMailbox("source@example.com")
            val issue = XdIssue.new(root, project, false) { it.summary = "From mail" }
            val comment = XdIssueComment.new("Reply", issue, root)
            // The issue's message has issueRoot set and no comment; the comment's message carries
            // the comment and no issueRoot.
            XdSeenMessage.new { this.mailbox = mailbox; id = "issue@src"; this.issue = issue; issueRoot = true; sourceEmail = "Subject: issue\r\n\r\nbody" }
            XdSeenMessage.new { this.mailbox = mailbox; id = "comment@src"; this.issue = issue; this.comment = comment; sourceEmail = "Subject: reply\r\n\r\nmore" }
            // Returns the readable id of the issue, the entity id of the comment, and the readable
            // id of a second issue that has no seen message.
            Triple(issue.idReadable, comment.entityId, XdIssue.new(root, project, false) { it.summary = "Typed" }.idReadable)
        }
        val source = call("GET", "$M/emails/issue/$issue")
        assertEquals(200, source.status)
        assertEquals("Subject: issue\r\n\r\nbody", source.body)
        assertEquals("Subject: reply\r\n\r\nmore", call("GET", "$M/emails/comment/$comment").body)
        // An issue with no seen message and a comment id that matches nothing both return 404.
        assertEquals(404, call("GET", "$M/emails/issue/$plain").status)
        assertEquals(404, call("GET", "$M/emails/comment/no-such").status)
    }

    @Test
    fun `a project lists its own mail rules and the mailboxes with its rules or none`() {
        val (projectId, otherId) = transactional { project("RPRJ").entityId to project("RPRO").entityId }
        // Three mailboxes: own gets a rule into this project, foreign gets one into the other
        // project, and free gets none.
        val (own, free, foreign) = transactional { listOf("own", "free", "foreign").map { storedMailbox("project-$it@example.com").entityId } }
        ok("POST", "$M/rules", rule("mine", own, projectId))
        ok("POST", "$M/rules", rule("theirs", foreign, otherId))
        // Only the rule into this project is listed.
        assertEquals(listOf("mine"), ok("GET", "admin/projects/$projectId/mailboxRules?fields=name").texts("name"))
        val mailboxes = ok("GET", "admin/projects/$projectId/mailboxes?fields=id").texts("id")
        // Mailboxes from other tests may also be in the answer, so only these three are kept. Own
        // and free are listed in that order; foreign, whose rule leads to the other project, is
        // left out.
        assertEquals(listOf(own, free), mailboxes.filter { it in listOf(own, free, foreign) })
    }

    @Test
    fun `a project's leader manages its mailboxes, rules and seen messages, not another project's`() {
        // Creates the user lead through the admin API, then a project with lead as its leader.
        val lead = ok("POST", "admin/users?fields=id", """{"login":"lead","fullName":"Lead"}""")["id"].asText()
        val own = ok("POST", "admin/projects?fields=id", """{"name":"Led","shortName":"RLED","leader":{"id":"$lead"}}""")["id"].asText()
        val other = transactional { project("RNLD").entityId }
        // Runs as lead: the leader creates a mailbox under their own project.
        val box = call("POST", "admin/projects/$own/mailboxes?fields=id", """{"login":"lead-box","host":"localhost","protocol":{"name":"IMAP"}}""", "lead")
        // The body serves as the assertion message, so a refusal shows its reason.
        assertEquals(200, box.status, box.body)
        val mailbox = json(box.body)["id"].asText()
        assertEquals(200, call("POST", "admin/projects/$own/mailboxRules", rule("led", mailbox, own), "lead").status)
        assertEquals(200, call("GET", "admin/projects/$own/mailboxes/$mailbox/emails", user = "lead").status)
        // The other project's rules and the global mailbox list are both refused to the leader
        // with 403.
        assertEquals(403, call("GET", "admin/projects/$other/mailboxRules", user = "lead").status)
        assertEquals(403, call("GET", "$M/mailboxes", user = "lead").status)
    }

    @Test
    fun `the forwarding check of a rule starts as a user job and shows on the rule`() {
        val mailboxId = transactional { storedMailbox("forward@example.com").entityId }
        // The rule's to address is the one the forwarding check is run against.
        val ruleId = ok("POST", "$M/rules?fields=id", rule("forward", mailboxId, transactional { project("RFWD").entityId },
            ""","to":"forward@localhost""""))["id"].asText()
        // Starting a CheckMailboxForwardingJob through the user-jobs resource returns the job's
        // id.
        val job = ok("POST", "admin/userJobs?fields=id", """{"${'$'}type":"CheckMailboxForwardingJob","mailrule":{"id":"$ruleId"}}""")["id"].asText()
        // The rule shows the same job as its checkConnectionJob, and the job also appears in the
        // user-jobs list.
        assertEquals(job, ok("GET", "$M/rules/$ruleId?fields=checkConnectionJob(id)")["checkConnectionJob"]["id"].asText())
        assertTrue(job in ok("GET", "admin/userJobs?fields=id").texts("id"))
    }

    @Test
    fun `a From policy that needs a user is refused without one`() {
        val mailboxId = transactional { storedMailbox("policy@example.com").entityId }
        val projectId = transactional { project("RPOL").entityId }
        // SENDER_OR_DEFAULT without a user is refused with 400, and no rule is created.
        val refused = call("POST", "$M/rules", rule("nouser", mailboxId, projectId, ""","policy":{"presentation":"SENDER_OR_DEFAULT"}"""))
        assertEquals(400, refused.status, refused.body)
        assertEquals(listOf<String>(), ok("GET", "$M/mailboxes/$mailboxId/rules?fields=name").texts("name"))
        val id = ok("POST", "$M/rules?fields=id", rule("policy", mailboxId, projectId))["id"].asText()
        // Changing an existing rule's policy to ALWAYS_PREDEFINED without a user is also refused,
        // and the rule keeps its default policy.
        assertEquals(400, call("POST", "$M/rules/$id", """{"policy":{"presentation":"ALWAYS_PREDEFINED"}}""").status)
        assertEquals("SENDER_OR_NEW_USER", ok("GET", "$M/rules/$id?fields=policy(presentation)")["policy"]["presentation"].asText())
    }
}
