// Stand-in for YouTrack core's security: admins have all permissions, other non-banned users the issue-level ones and, on
// the projects they lead, the project-level ones; the guest reads.
package jetbrains.youtrack.core.security

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

enum class Permission {
    READ_ISSUE, READ_COMMENT, PRIVATE_READ_ISSUE, CREATE_ISSUE, UPDATE_ISSUE, CREATE_COMMENT,
    UPDATE_PROJECT, CREATE_PROJECT, ADMIN_READ_APP, ADMIN_UPDATE_APP;

    companion object {
        val READ = setOf(READ_ISSUE, READ_COMMENT)
        val ISSUE_LEVEL = READ + setOf(PRIVATE_READ_ISSUE, CREATE_ISSUE, UPDATE_ISSUE, CREATE_COMMENT)
    }
}

enum class Operation { READ, UPDATE }

fun Operation.isRead() = this == Operation.READ

/** Entities of a class so marked are accessible to everyone. */
@Target(AnnotationTarget.CLASS)
annotation class AllowAllSecurity

/** A bean that decides access to the entities of one type. */
interface PerTypeEntitySecurity<T : XdEntity> {
    fun getXdEntityType(): XdEntityType<T>

    fun isAccessible(xdEntity: T, operation: Operation, user: XdUser): Boolean
}

object Security {
    @Volatile
    internal var perType: List<PerTypeEntitySecurity<*>> = emptyList()

    /** System users, users marked `admin` and `root`. */
    fun isAdmin(user: XdUser) = user is XdSuperUser || user.admin || user.login == "root"

    /** A project-level permission holds on a [target] project that the user leads; with no target, if the user leads one. */
    fun hasPermission(user: XdUser, permission: Permission, target: XdEntity? = null): Boolean = when {
        isAdmin(user) -> true
        user.banned -> false
        user.isGuest -> permission in Permission.READ
        permission in Permission.ISSUE_LEVEL -> true
        else -> permission == Permission.UPDATE_PROJECT &&
            if (target is XdProject) target.leader == user else target == null && XdProject.query(XdProject::leader eq user).isNotEmpty()
    }

    fun isAccessible(entity: XdEntity, operation: Operation, user: XdUser = loggedInUser): Boolean {
        if (entity.javaClass.isAnnotationPresent(AllowAllSecurity::class.java)) return true
        @Suppress("UNCHECKED_CAST")
        val custom = perType.firstOrNull { it.getXdEntityType().entityClass.isInstance(entity) } as PerTypeEntitySecurity<XdEntity>?
        return custom?.isAccessible(entity, operation, user)
            ?: hasPermission(user, if (operation.isRead()) Permission.READ_ISSUE else Permission.UPDATE_ISSUE, entity)
    }
}

val security = Security

fun XdEntity.isAccessible(operation: Operation = Operation.READ, user: XdUser = loggedInUser) =
    security.isAccessible(this, operation, user)

/** Hands the PerTypeEntitySecurity beans to [Security]. */
@Component
class PerTypeEntitySecurities {
    @Autowired(required = false)
    fun register(securities: List<PerTypeEntitySecurity<*>>) {
        Security.perType = securities
    }
}

/** The thread's current users: each set one stands until it is unset, then the one before it is back. */
class PrincipalManager {
    private val principals = ThreadLocal.withInitial { ArrayDeque<XdUser>() }

    fun setTemporaryServerPrincipal(user: XdUser) = principals.get().addLast(user)

    fun setTemporaryServerPrincipal(user: Entity) = setTemporaryServerPrincipal(user.toXd<XdUser>())

    fun unsetTemporaryServerPrincipal() {
        principals.get().removeLastOrNull()
    }

    fun getPrincipal(): XdUser? = principals.get().lastOrNull()

    /** Runs [block] as [user]; if null, as the thread's current user. */
    fun <T> runAs(user: XdUser?, block: () -> T): T {
        if (user == null) return block()
        setTemporaryServerPrincipal(user)
        try {
            return block()
        } finally {
            unsetTemporaryServerPrincipal()
        }
    }
}

val principalManager = PrincipalManager()

val loggedInUserOrNull: XdUser? get() = principalManager.getPrincipal()

/** The thread's current user, else the guest (made on first use). */
val loggedInUser: XdUser get() = loggedInUserOrNull ?: guest()

private fun guest(): XdUser = synchronized(XdUser) {
    XdUser.findUser(XdUser.GUEST_LOGIN) ?: XdUser.new { login = XdUser.GUEST_LOGIN; fullName = "Guest" }
}
