/*
 * Singleton REST entity that reports the maximum mailbox timeout. Users with app read rights or
 * project update rights may view it, and only users with app update rights may change it.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.util.SingletonEntity
import jetbrains.youtrack.mailbox.persistence.XdMailbox

@Suppress("UNUSED")
open class MailboxIntegrationLimitations : SingletonEntity() {
    /**
     * Read from XdMailbox.maxTimeout once, when the instance is created.
     */
    val maxTimeOut: Int = XdMailbox.maxTimeout

    override fun isAccessible(): Boolean {
        return security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP) || security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT)

    }

    override fun canUpdate(): Boolean {
        return security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
    }
}
