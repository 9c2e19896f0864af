// Stand-in for YouTrack's local cron scheduling: runs execute() at the times of `cron` (Spring's CronExpression,
// Quartz-style fields), on one daemon timer thread for all schedulings.
package jetbrains.youtrack.scheduling

import mu.KotlinLogging
import org.springframework.scheduling.support.CronExpression
import java.time.Duration
import java.time.ZonedDateTime
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

private val logger = KotlinLogging.logger {}

private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "cron-scheduling").apply { isDaemon = true } }

abstract class LocalCronScheduling {
    abstract val cron: String

    open fun shouldSchedule() = true

    open fun shouldExecute() = true

    abstract fun execute()

    private var next: ScheduledFuture<*>? = null

    /** Plans the next run on `cron`, read anew: the start calls it once for each bean, a changed cron calls it again. */
    fun reschedule() = plan(ZonedDateTime.now())

    @Synchronized
    private fun plan(from: ZonedDateTime) {
        next?.cancel(false)
        next = null
        if (!shouldSchedule()) return
        val at = try {
            CronExpression.parse(cron).next(from)
        } catch (e: IllegalArgumentException) {
            logger.warn(e) { "${javaClass.simpleName}: bad cron expression, not scheduled" }
            null
        } ?: return
        next = timer.schedule({ fire(at) }, Duration.between(ZonedDateTime.now(), at).toMillis(), TimeUnit.MILLISECONDS)
    }

    private fun fire(at: ZonedDateTime) {
        plan(ZonedDateTime.now().let { if (it.isAfter(at)) it else at })
        try {
            if (shouldExecute()) execute()
        } catch (e: Throwable) {
            logger.error(e) { "${javaClass.simpleName} failed" }
        }
    }
}
