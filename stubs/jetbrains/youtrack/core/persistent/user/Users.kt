// Stand-in for YouTrack core's users: user, system user, user type and group entities of the in-memory store.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdProperty
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A user; `admin` users (and system users, [XdSuperUser]) have every permission, see jetbrains.youtrack.core.security. */
open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User", TransientStoreContainer) {
        const val GUEST_LOGIN = "guest"

        fun findUser(login: String): XdUser? = query(XdUser::login eq login).firstOrNull()
    }

    var login by xdRequiredStringProp()
    var fullName: String by XdProperty(null, "")
    var email by xdStringProp()
    var emailVerified by xdBooleanProp()
    var isEmailVerified: Boolean
        get() = emailVerified
        @JvmName("setIsEmailVerified") set(value) { emailVerified = value }
    var password by xdStringProp()
    var banned by xdBooleanProp()
    var admin by xdBooleanProp()
    var type by xdLink0_1(XdUserType)

    val isGuest: Boolean get() = login == GUEST_LOGIN

    override fun constructor() {
        type = XdUserType.STANDARD_USER
    }

    open fun isSystem(): Boolean = false

    open fun localize() {}

    override fun toString() = login
}

/** A system user of the server: it has every permission. */
open class XdSuperUser(entity: Entity) : XdUser(entity) {
    companion object : XdNaturalEntityType<XdSuperUser>("SuperUser", TransientStoreContainer) {
        fun doInit(user: XdSuperUser) {
            user.admin = true
            user.emailVerified = true
        }
    }

    override fun isSystem() = true
}

class XdUserType(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdUserType>("UserType", TransientStoreContainer) {
        val STANDARD_USER by enumField()
        val REPORTER by enumField()
    }
}

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup", TransientStoreContainer)

    var name by xdRequiredStringProp()
}
