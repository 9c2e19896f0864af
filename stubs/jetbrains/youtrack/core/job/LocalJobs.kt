// Stand-in for YouTrack core's local jobs: processors that queue jobs and run them on their pool's threads
// (java.util.concurrent), later when delayed, one at a time within an exclusion group.
package jetbrains.youtrack.core.job

import jetbrains.exodus.core.execution.Job
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import mu.KotlinLogging
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

private val logger = KotlinLogging.logger {}

internal fun daemonThreads(name: String): ThreadFactory {
    val count = AtomicInteger()
    return ThreadFactory { Thread(it, "$name-${count.incrementAndGet()}").apply { isDaemon = true } }
}

private val delays = Executors.newSingleThreadScheduledExecutor(daemonThreads("job-delays"))

/** A job run as [user] (if given), in a transaction if [runInTransaction]; a failure is logged. */
abstract class LocalJob(name: String? = null, private val user: XdUser? = null, private val runInTransaction: Boolean = false) : Job() {
    private val jobName = name ?: javaClass.name

    open val isDaemon: Boolean = false

    internal fun launch() {
        try {
            principalManager.runAs(user) { if (runInTransaction) transactional { execute() } else execute() }
        } catch (e: Throwable) {
            logger.error(e) { "Job $jobName failed" }
        }
    }
}

class JobDelay private constructor(val millis: Long) {
    companion object {
        fun inSeconds(seconds: Long) = JobDelay(seconds * 1000)

        fun inMinutes(minutes: Long) = JobDelay(minutes * 60_000)
    }
}

data class JobExclusionGroup(val type: String, val id: String)

abstract class AbstractJobThreadPool(name: String, maxPoolSize: Int) {
    private val executor = Executors.newFixedThreadPool(maxPoolSize, daemonThreads(name))

    internal fun execute(task: () -> Unit) = executor.execute(task)
}

abstract class AbstractLocalJobProcessor<T : LocalJob>(private val threadPool: AbstractJobThreadPool) {
    private val groups = HashMap<JobExclusionGroup, ArrayDeque<T>>()

    fun submit(job: T) = threadPool.execute { job.launch() }

    fun submitDelayed(job: T, delay: JobDelay) {
        delays.schedule({ submit(job) }, delay.millis, TimeUnit.MILLISECONDS)
    }

    /** Runs [job] when no other job of [group] runs; jobs that come meanwhile wait their turn. */
    fun submitExclusively(job: T, group: JobExclusionGroup) {
        synchronized(groups) {
            groups[group]?.let { it.add(job); return }
            groups[group] = ArrayDeque()
        }
        runInGroup(job, group)
    }

    private fun runInGroup(job: T, group: JobExclusionGroup): Unit = threadPool.execute {
        try {
            job.launch()
        } finally {
            val next = synchronized(groups) { groups.getValue(group).removeFirstOrNull().also { if (it == null) groups.remove(group) } }
            if (next != null) runInGroup(next, group)
        }
    }
}
