/*
 * Adds a "mailboxes" sub-resource to each project by returning a MailboxesResource subclass scoped
 * to that project. That subclass replaces the listing and both access checks, which require
 * UPDATE_PROJECT in that project. Deletion and testConnection come unchanged from
 * MailboxesResource.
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
import jetbrains.youtrack.mailbox.persistence.XdMailbox

import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

@Component
class ProjectMailboxesResource : PluginResource<Project> {
    override val path = "mailboxes"

    override fun invoke(item: Project): MailboxesResource {
        // All mailboxes are loaded and filtered in memory. A mailbox with rules for projects A and
        // B is listed under A and B but not C, and a mailbox with no rules appears under every
        // project.
        return object : MailboxesResource() {
            // mailboxes without rules are shown to every project
            override fun getAll(): Sequence<DatabaseEntity> =
                XdMailbox.all().toList()
                    .filter { it.rules.isEmpty || it.rules.toList().any{ r -> r.project == item.xdEntity }}
                    .asSequence()
                    .map { XodusDatabase.wrap(Mailbox::class.java, it.entity) }
            /**
             * The inherited testConnection does its own check (ADMIN_READ_APP or UPDATE_PROJECT),
             * not this project-scoped one.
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
