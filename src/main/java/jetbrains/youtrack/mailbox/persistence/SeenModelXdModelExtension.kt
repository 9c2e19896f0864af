/*
 * Spring-registered Xodus-DNQ model plugin that adds the hasEmail and suspiciousEmail extension
 * properties to both issues and issue comments, making them part of the persistent entity model.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModelPlugin
import org.springframework.stereotype.Component
import kotlin.reflect.KProperty1

@Component
class SeenModelXdModelExtension : XdModelPlugin {
    override val typeExtensions: List<KProperty1<out XdEntity, *>>
        get() = listOf(
                XdIssue::hasEmail,
                XdIssue::suspiciousEmail,
                XdIssueComment::hasEmail,
                XdIssueComment::suspiciousEmail
        )
}
