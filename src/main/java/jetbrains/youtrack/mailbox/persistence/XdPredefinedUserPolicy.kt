/*
 * From-policy that resolves every sender to one fixed user. The user is held as a single required
 * link and set through the companion's new factory. Each resolveUser call logs a server statistics
 * event from the predefinedReporter bean. It then returns that user paired with null, whatever
 * document, name and email are passed in.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1

class XdPredefinedUserPolicy(entity: Entity) : XdFromPolicy(entity) {
    var user by xdLink1(XdUser)

    companion object : XdNaturalEntityType<XdPredefinedUserPolicy>(entityType = "PredefinedUserPolicy", storeContainer = TransientStoreContainer) {
        fun new(defaultUser: XdUser): XdPredefinedUserPolicy {
            return new { user = defaultUser }
        }
    }

    override fun resolveUser(document: XdProjectDocument?, name: String?, email: String): Pair<XdUser, String?> {
        // The bean lookup and cast run on each call, and the cast throws if the bean isn't a
        // StatisticsProvider.
        statisticsService.logServerEvent(ServiceLocator.getBean("predefinedReporter") as StatisticsProvider)
        return user to null
    }
}
