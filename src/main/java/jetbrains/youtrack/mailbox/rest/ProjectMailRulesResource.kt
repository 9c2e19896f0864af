/*
 * Adds a "mailboxRules" sub-resource to each project. invoke builds a fresh MailRulesResource
 * bound to the given project. It lists only the rules whose project is that project and wraps each
 * one as a MailRule REST entity. Both reading and updating require UPDATE_PROJECT in that project.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

import org.springframework.stereotype.Component

@Component
class ProjectMailRulesResource : PluginResource<Project> {
    override val path = "mailboxRules"

    override fun invoke(item: Project): MailRulesResource {
        // The filter runs inside the query through eq, so rules belonging to other projects are
        // never loaded.
        return object : MailRulesResource() {
            override fun getAll(): Sequence<DatabaseEntity> =
                XdMailboxRule.all().filter { it.project.eq(item.xdEntity) }.asSequence().map { XodusDatabase.wrap(MailRule::class.java, it.entity) }
            /**
             * Read access uses the same check as update access, so viewing rules is no less
             * restricted than editing them.
             */
            override fun assertAccess() {
                assertAccess(security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT, item.xdEntity))
            }
            override fun assertUpdateAccess() {
                assertAccess(security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT, item.xdEntity))
            }
        }
    }

}
