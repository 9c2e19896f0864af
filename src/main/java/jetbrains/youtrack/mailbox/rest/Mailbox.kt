/*
 * Exposes a stored mailbox's connection, credential and Microsoft settings as REST properties. The
 * secret fields can be written but are never serialized, and folder names are fetched live from
 * the mail server through a looked-up service bean. Updates copy the plain properties first, then
 * the protocol and SSL-key links, unless a hosted instance switches to the cloud default. Read and
 * update checks each grant admins first, then fall back to project-update permission on the
 * projects of the mailbox's rules.
 */
package jetbrains.youtrack.mailbox.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.ssl.keystore.StorageEntry
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.isYoutrackHosted
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.resource.ChildLinkSequenceResourceFactory
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.service.FolderService
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KLogging

open class Mailbox : DatabaseEntity() {
    override val xdEntity: XdMailbox by entityDelegate()

    //simple properties
    var login by string()

    /**
     * Write-only: accepted from incoming JSON but left out of responses.
     */
    @set:JsonProperty
    @get:JsonIgnore
    var password by string()
    var host by string()
    var protocol by directed_enum(MailProtocol::class.java)
    var exchangeCompatibilityMode by boolean()
    var port by integer()
    var sslKey by directed(StorageEntry::class.java)
    var socketTimeOut by integer()
    var connectionTimeOut by integer()
    var cloudDefault by boolean()
    var rules by child_many(MailRule::class.java, MailRule::mailbox).resource(ChildLinkSequenceResourceFactory())

    /**
     * Write-only like password: accepted on input, never returned.
     */
    @set:JsonProperty
    @get:JsonIgnore
    var microsoftClientSecret by string()
    var microsoftClientId by string()
    var microsoftTenantId by string()
    var microsoftMailboxAddress by string()


    /**
     * Wraps the same underlying entity as a status view; the non-null assertion throws if this
     * resource is not bound to an entity.
     */
    open val status: MailboxStatus
        get() = XodusDatabase.wrap(MailboxStatus::class.java, entity!!)

    /**
     * A server timeout or execution failure yields an empty list, so callers see the same result
     * as a mailbox with no folders.
     */
    open val folders: Iterable<String>
        get() = try {
            // beans are registered under the class name with a lower-case first letter
            val name = FolderService::class.java.simpleName
            (ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as FolderService).getFolders(xdEntity)
        } catch (e: TimeoutException) {
            KLogging().logger.warn("Failed to load folders from the mail server", e)
            emptyList()
        } catch (e: ExecutionException) {
            // Logs the underlying cause rather than the ExecutionException wrapper.
            KLogging().logger.warn("Failed to load folders from the mail server", e.cause)
            emptyList()
        }

    override fun updateFrom(that: Entity) {
        // cloudDefault is only accepted on hosted instances and only when the incoming entity
        // actually carries it.
        if (isYoutrackHosted() && that is Mailbox && that.provides(Mailbox::cloudDefault)) {
            apply(that, Mailbox::cloudDefault)
            if (that.cloudDefault) {
                login = "${xdApplicationMetaData.domain}@youtrack.cloud"
                return
            }
        }
        val simpleProps = listOf(
            Mailbox::login, Mailbox::password, Mailbox::host, Mailbox::exchangeCompatibilityMode,
            Mailbox::port, Mailbox::socketTimeOut, Mailbox::connectionTimeOut, Mailbox::microsoftClientSecret,
            Mailbox::microsoftClientId, Mailbox::microsoftTenantId, Mailbox::microsoftMailboxAddress
        )
        simpleProps.forEach { apply(that, it) }

        applyLink(that, Mailbox::protocol)
        applyLink(that, Mailbox::sslKey)
    }


    /**
     * Readable by app-level admin readers, by any project updater while no rules exist, or by a
     * user who can update at least one rule's project.
     */
    override fun isAccessible() =
        security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP) ||
                rules.isEmpty() && security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT) ||
                (rules.toList().any {
                    security.hasPermission(
                        loggedInUser,
                        Permission.UPDATE_PROJECT,
                        it.xdEntity.project
                    )
                })


    /**
     * Stricter than isAccessible: with rules on projects A and B, a user who can update only A may
     * read but not update; the isNotEmpty guard stops all() from passing vacuously.
     */
    override fun canUpdate() =
        security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP) ||
                rules.isEmpty() && security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT) ||
                rules.isNotEmpty() && (rules.toList().all {
                    security.hasPermission(
                        loggedInUser,
                        Permission.UPDATE_PROJECT,
                        it.xdEntity.project
                    )
                })
}
