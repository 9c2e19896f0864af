// Stand-in for YouTrack core's scheduling options: least intervals (seconds) between runs in hosted mode,
// from JVM system properties.
package jetbrains.youtrack.core.scheduling

import jetbrains.youtrack.core.isYoutrackHosted

object SchedulingOptions {
    val minIntervalBetweenCronJobsForHostedYouTrack: Int
        get() = Integer.getInteger("jetbrains.youtrack.minIntervalBetweenCronJobsForHosted", 300)

    val minIntervalBetweenScheduledJobsForHostedYouTrack: Int
        get() = Integer.getInteger("jetbrains.youtrack.minIntervalBetweenScheduledJobsForHosted", 60)

    /** Whether a job last started at [lastStart] (ms) may run again: always when not hosted, else after [interval] seconds. */
    fun isNextCronJobAllowed(lastStart: Long, interval: Int) =
        !isYoutrackHosted() || System.currentTimeMillis() - lastStart >= interval * 1000L
}
