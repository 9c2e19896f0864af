/*
 * Exposes a mailbox rule's From policy over REST as one of three string constants plus an optional
 * user, read from and written to the XdMailboxRule entity. Reading maps the policy subclass to a
 * constant; updateFrom maps a constant to a newly created policy that replaces the old one.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.mailbox.persistence.XdAutoCreateUserPolicy
import jetbrains.youtrack.mailbox.persistence.XdDefaultUserPolicy
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.persistence.XdPredefinedUserPolicy

import kotlinx.dnq.toXd
import javax.ws.rs.BadRequestException

/**
 * The rule's From policy, presented over the rule's own entity.
 */
@SecondarySerializer
open class FromPolicy : DatabaseEntity() {

    private val xdEntityDelegate = entityDelegate(this)

    override val xdEntity: XdMailboxRule
        get() = xdEntityDelegate.value as XdMailboxRule

    val presentation: String by readOnlyDelegate {
        // Any policy that is neither auto-create nor default reads as ALWAYS_PREDEFINED.
        when (xdEntity.fromPolicy) {
            is XdAutoCreateUserPolicy -> SENDER_OR_NEW_USER
            is XdDefaultUserPolicy -> SENDER_OR_DEFAULT
            else -> ALWAYS_PREDEFINED
        }
    }

    /**
     * Only the default and predefined policies carry a user; any other policy yields null.
     */
    val user: User? by readOnlyDelegate {
        when (val policy = xdEntity.fromPolicy) {
            is XdDefaultUserPolicy -> policy.user
            is XdPredefinedUserPolicy -> policy.user
            else -> null
        }?.let { XodusDatabase.wrap(User::class.java, it.entity) }
    }

    override fun updateFrom(that: Entity) {
        if (that is FromPolicy && that.provides(FromPolicy::presentation)) {
            // Lazy, so SENDER_OR_NEW_USER, which needs no user, never throws; the other two
            // choices throw when the user is absent or find() returns nothing.
            val user by lazy { (that.user?.find() as User?)?.entity?.toXd<XdUser>() ?: throw BadRequestException("The From policy ${that.presentation} needs a user") }
            // An unrecognised presentation returns before any change, leaving the old policy in
            // place.
            val policy = when (that.presentation) {
                SENDER_OR_NEW_USER -> XdAutoCreateUserPolicy.new()
                SENDER_OR_DEFAULT -> XdDefaultUserPolicy.new(user)
                ALWAYS_PREDEFINED -> XdPredefinedUserPolicy.new(user)
                else -> return
            }
            // The new policy is built first, so a missing user aborts before the old policy is
            // deleted; only then is the link repointed.
            xdEntity.fromPolicy.delete()
            xdEntity.fromPolicy = policy
        }
    }

    override fun isAccessible(): Boolean = true

    companion object {
        const val SENDER_OR_NEW_USER = "SENDER_OR_NEW_USER"
        const val SENDER_OR_DEFAULT = "SENDER_OR_DEFAULT"
        const val ALWAYS_PREDEFINED = "ALWAYS_PREDEFINED"
    }
}
