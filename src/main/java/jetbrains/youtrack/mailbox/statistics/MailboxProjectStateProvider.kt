/*
 * Decides, per project, whether the mailbox integration applies, using the name "integrations" and
 * value "mailbox" from the base class contract.
 */
package jetbrains.youtrack.mailbox.statistics

import jetbrains.charisma.statistics.SimpleProjectStateProvider
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import org.springframework.stereotype.Component

@Component
class MailboxProjectStateProvider : SimpleProjectStateProvider() {
    override val integrationName: String = "integrations"
    override val integrationValue: String = "mailbox"

    /**
     * A project qualifies when at least one mailbox rule belongs to it and is not disabled, so a
     * project with no rules, or only disabled ones, gives false.
     */
    override fun condition(project: XdProject): Boolean =
        XdMailboxRule.filter { it.project.eq(project) and it.disabled.ne(true) }.isNotEmpty()
}
