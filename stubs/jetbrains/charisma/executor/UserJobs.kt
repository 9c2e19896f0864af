// Stand-in for YouTrack's user-job executor API: the transactional job of a user job, the REST view of user jobs
// and the extension point that lists the jobs of an entity.
package jetbrains.charisma.executor

import jetbrains.youtrack.api.executor.PersistentUserActionJob
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

/** Runs [action] on the user job in a transaction, without notifying anyone. */
class SilentTransactionalUserActionJob<T : XdUserJob>(userJob: T, private val action: T.() -> Unit) : PersistentUserActionJob<T>(userJob) {
    override fun execute() = transactional { userJob.action() }
}

/** REST view of a user job: its name (given when it was made) and state; only its author sees it, unless a subclass lets more. */
abstract class UserJob : DatabaseEntity() {
    abstract override val xdEntity: XdUserJob

    val name: String? get() = xdEntity.name

    val state: String get() = xdEntity.state.name

    abstract fun isOperationPermitted(): Boolean

    override fun isAccessible() = xdEntity.author == loggedInUserOrNull
}

interface UserJobTypeAware {
    fun getJobsForEntity(entity: XdEntity): XdQuery<XdUserJob>
}
