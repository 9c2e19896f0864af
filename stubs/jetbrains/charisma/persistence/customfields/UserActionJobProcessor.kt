// Stand-in for YouTrack's user-action job processor: runs queued jobs on background threads, and user jobs
// (XdUserJob) as their authors, moving them through XdUserJobState.
package jetbrains.charisma.persistence.customfields

import jetbrains.exodus.core.execution.Job
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.api.executor.XdUserJobState
import jetbrains.youtrack.core.job.AbstractJobThreadPool
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.store.XdStore
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

val userActionJobProcessor = UserActionJobProcessor()

class UserActionJobProcessor {
    private val pool = object : AbstractJobThreadPool("user-actions", 2) {}

    fun queue(job: Job) = pool.execute {
        try {
            job.execute()
        } catch (e: Throwable) {
            logger.error(e) { "Job ${job.javaClass.name} failed" }
        }
    }

    /** Runs the user job's `job` as its author once the session that made the user job is committed. */
    fun start(userJob: XdUserJob) = XdStore.afterCommit { pool.execute { run(userJob) } }

    private fun run(userJob: XdUserJob) {
        if (userJob.isRemoved) return
        val author = transactional {
            userJob.state = XdUserJobState.RUNNING
            userJob.author
        }
        val state = try {
            principalManager.runAs(author) { userJob.job?.execute() }
            XdUserJobState.COMPLETED
        } catch (e: Throwable) {
            logger.warn(e) { "User job ${userJob.xdId} failed" }
            XdUserJobState.FAILED
        }
        transactional { if (!userJob.isRemoved) userJob.state = state }
    }
}
