/*
 * Attributes mail from an unknown sender to one fixed user: when the inherited lookups find
 * nobody, it logs a server statistics event and returns the user linked at creation. The link is
 * required and is set by new.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1

class XdDefaultUserPolicy(entity: Entity) : XdFindUserPolicy(entity) {
    companion object: XdNaturalEntityType<XdDefaultUserPolicy>("DefaultUserPolicy", TransientStoreContainer) {
        fun new(defaultUser: XdUser) = new {
            user = defaultUser
        }
    }

    var user by xdLink1(XdUser)

    /**
     * Ignores both name and email, and always returns null as the second element along with the
     * linked user.
     */
    override fun resolveUnknownUser(name: String?, email: String): Pair<XdUser, String?> {
        statisticsService.logServerEvent(ServiceLocator.getBean("notFoundAndUsedDefault") as StatisticsProvider)
        return Pair(user, null)
    }
}
