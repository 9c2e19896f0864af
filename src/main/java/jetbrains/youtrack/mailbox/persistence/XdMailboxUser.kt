/*
 * Singleton super user in the transient store that reports itself as a system account and whose
 * full name follows the localized mailbox user label. On first creation the companion runs the
 * shared super user setup and builds a login from a fixed prefix plus a random number. It also
 * generates a password and localizes the name. naturalWrap turns stored entities of this type into
 * XdMailboxUser objects.
 */
package jetbrains.youtrack.mailbox.persistence

import java.util.Random
import kotlin.math.abs

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.security.AllowAllSecurity
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.mailbox.Localization

import kotlinx.dnq.XdNaturalWrapper
import kotlinx.dnq.singleton.XdSingletonEntityType

@AllowAllSecurity
@ApiJsIgnore
@ApiClass
class XdMailboxUser(entity: Entity) : XdSuperUser(entity) {
    
    companion object : XdSingletonEntityType<XdMailboxUser>(entityType = "MailboxUser", storeContainer = TransientStoreContainer), XdNaturalWrapper<XdMailboxUser> {

        private const val LOGIN_PREFIX = "mailbox_user_"

        override fun initSingleton(mailboxUser: XdMailboxUser) {
            XdSuperUser.doInit(mailboxUser)

            val id = abs(Random().nextInt()).toString()
            mailboxUser.login = "$LOGIN_PREFIX$id"
            mailboxUser.fullName = mailboxUser.name
            PasswordGenerator.generateFor(mailboxUser)
            mailboxUser.localize()
        }

        override fun naturalWrap(entity: Entity): XdMailboxUser {
            return XdMailboxUser(entity)
        }
    }

    override fun isSystem(): Boolean = true

    /**
     * Reads the label again on each call, so calling this after the locale changes updates the
     * stored full name.
     */
    override fun localize() {
        fullName = name
    }

    private val name
        get() = Localization.mailboxUser()

}
