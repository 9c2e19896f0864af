// Stand-in for YouTrack's usage statistics: server events are logged (nothing is uploaded).
package jetbrains.youtrack.api.statistics

import mu.KLogging

interface StatisticsProvider {
    val feature: String
}

class StatisticsFeatureDescription(val group: String, val name: String) : StatisticsProvider {
    override val feature get() = "$group.$name"
}

class StatisticsService {
    companion object : KLogging()

    fun logServerEvent(provider: StatisticsProvider) = logger.info { "Statistics event: ${provider.feature}" }

    fun incForInstance(provider: StatisticsProvider, count: Int) = logger.info { "Statistics count: ${provider.feature} +$count" }
}

val statisticsService = StatisticsService()
