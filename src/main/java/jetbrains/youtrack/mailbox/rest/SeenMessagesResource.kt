/*
 * Serves a mailbox's seen messages as a REST sequence. getAll narrows them by optional request
 * parameters (date bounds, status name, free-text query), lists them newest first and wraps each
 * one as a SeenMessage. A PUT reaches doSet, which checks that every submitted entity belongs to
 * this mailbox before updating any of them. Reading needs the admin permission or update rights on
 * at least one project that the mailbox rules point at. Updating or replacing needs the admin
 * permission or rights on every such project.
 */
package jetbrains.youtrack.mailbox.rest

import javax.ws.rs.BadRequestException
import javax.ws.rs.PUT

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.SequenceReplacer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage
import jetbrains.youtrack.mailbox.persistence.XdSeenMessageStatus
import jetbrains.youtrack.spring.controller.BaseApplication

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.reversed
import kotlinx.dnq.query.toList

class SeenMessagesResource(val mailbox: XdMailbox) : XodusRootEntitySequenceResource(gapStoreProvider, XdSeenMessage), SequenceReplacer<DatabaseEntity> {
    private val query: String?
        get() = requestParameter("query")

    /**
     * A missing parameter leaves that side of the range open. A non-numeric value makes toLong
     * throw NumberFormatException.
     */
    private val from: Long
        get() = requestParameter("from")?.toLong() ?: Long.MIN_VALUE

    private val until: Long
        get() = requestParameter("until")?.toLong() ?: Long.MAX_VALUE

    private val status: String?
        get() = requestParameter("status")

    override fun getAll(): Sequence<DatabaseEntity> {
        // Both date bounds are strict, so a message dated exactly at from or until is left out.
        var messages: Sequence<XdSeenMessage> = mailbox.seenMessages
            .filter { ne(it.subject, null) }
            .filter { gt(it.date, from) }
            .filter { lt(it.date, until) }
            .run {
                if (status == null) this else filter {
                    // The status is matched to the status names ignoring case. A name that matches
                    // none rejects the request with a 400.
                    val requestedStatus = XdSeenMessageStatus.all().toList().firstOrNull { status ->
                        status.name.equals(this@SeenMessagesResource.status, true)
                    } ?: throw BadRequestException("Unknown status: ${this@SeenMessagesResource.status}")
                    eq(it.status, requestedStatus)
                }
            }
            .reversed()
            .asSequence()

        // The text query runs in memory on the already-narrowed sequence, one matches call per
        // message.
        query?.run { messages = messages.filter { it.matches(this) } }

        return messages.map { XodusDatabase.wrap(SeenMessage::class.java, it.entity) }
    }

    override fun doSet(newValue: List<DatabaseEntity>): Sequence<DatabaseEntity> {
        // All entities are checked before any update, so one foreign message rejects the batch
        // before anything changes.
        newValue.forEach { assertBelongsToMailbox(it) }
        // Each stored message is updated from its submitted value and then looked up again, so the
        // response carries the stored state.
        return newValue.map { it.find().updateFrom(it) to it }.map { it.second.find() }.asSequence()
    }

    private fun assertBelongsToMailbox(value: DatabaseEntity) {
        val target = value.find().entity
        // Scans all of the mailbox's seen messages and compares entities, so the cost grows with
        // the mailbox size.
        if (mailbox.seenMessages.asSequence().none { it.entity == target }) {
            throw BadRequestException("Message does not belong to this mailbox")
        }
    }

    override fun assertAccess() {
        assertAccess(
            security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
                    || mailbox.rules.mapDistinct { it.project }.toList().
                    any { security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT, it) })
    }

    override fun assertUpdateAccess() {
        assertAccess(
            security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
                    || mailbox.rules.mapDistinct { it.project }.toList().
                    let { projects -> projects.isNotEmpty() && projects.all { security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT, it) } })
    }

    override fun assertReplaceAccess() {
        assertUpdateAccess()
    }

    @PUT
    override fun put(newValue: List<Entity>?): List<Entity> = super.put(newValue)

    /**
     * Returns the first value of a repeated parameter. It is null when there is no current request
     * or the parameter is absent.
     */
    private fun requestParameter(name: String) = BaseApplication.getRequest()?.getParameterMap()?.get(name)?.firstOrNull()
}
