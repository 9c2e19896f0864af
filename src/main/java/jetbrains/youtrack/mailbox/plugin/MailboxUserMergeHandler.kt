/*
 * Moves mailbox references away from a user who is merged into another account or deleted. Both
 * callbacks end in reassignMailboxes, which points rule maintainers, and the users of default and
 * predefined sender policies, at the successor.
 */
package jetbrains.youtrack.mailbox.plugin

import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.mailbox.persistence.XdDefaultUserPolicy
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.persistence.XdPredefinedUserPolicy
import jetbrains.youtrack.persistent.XdDeletedUser

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

import org.springframework.stereotype.Component

@Component
class MailboxUserMergeHandler : UserMergeHandler {
    override val priority: Int = 10000

    override fun userDeleted(deleted: XdUser, successor: XdUser) {
        userMerged(deleted, successor)
    }

    override fun userMerged(from: XdUser, into: XdUser) {
        // When the target account is the guest, the references go to XdDeletedUser.get() instead
        // of to the guest.
        val successor = when (into.isGuest) {
            true -> XdDeletedUser.get()
            false -> into
        }

        reassignMailboxes(from, successor)
    }

    /**
     * Runs three separate queries, one for each entity type. Rows that do not reference from are
     * left as they are.
     */
    private fun reassignMailboxes(from: XdUser, to: XdUser) {
        XdMailboxRule.query(XdMailboxRule::maintainer eq from)
            .asIterable()
            .forEach { it.maintainer = to }

        XdDefaultUserPolicy.query(XdDefaultUserPolicy::user eq from)
            .asIterable()
            .forEach { it.user = to }

        XdPredefinedUserPolicy.query(XdPredefinedUserPolicy::user eq from)
            .asIterable()
            .forEach { it.user = to }
    }
}
