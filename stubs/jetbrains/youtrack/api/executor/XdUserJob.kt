// Stand-in for YouTrack's persistent user jobs: entities of the in-memory store whose `job` the user-job processor
// (jetbrains.charisma.persistence.customfields.userActionJobProcessor) runs in the background as their author.
package jetbrains.youtrack.api.executor

import jetbrains.charisma.persistence.customfields.userActionJobProcessor
import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

abstract class XdUserJob(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserJob>("UserJob", TransientStoreContainer) {
        /** Sets what every user job starts with: its author (the logged-in user) and the queued state. */
        fun doInit(job: XdUserJob) {
            job.author = loggedInUserOrNull
            job.state = XdUserJobState.QUEUED
            job.created = System.currentTimeMillis()
        }
    }

    var author by xdLink0_1(XdUser)
    var state by xdLink1(XdUserJobState)
    var status by xdStringProp()
    var created by xdLongProp()
    var name by xdStringProp()

    abstract val job: PersistentUserActionJob<*>?

    open fun generateName(): String = entity.type

    /** Names the job as it is now and starts it in the background once the session that made it is flushed. */
    fun onCreate() {
        name = generateName()
        userActionJobProcessor.start(this)
    }
}

class XdUserJobState(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdUserJobState>("UserJobState", TransientStoreContainer) {
        val QUEUED by enumField()
        val RUNNING by enumField()
        val COMPLETED by enumField()
        val FAILED by enumField()

        val activeStates get() = listOf(QUEUED, RUNNING)
    }
}

/** What a user job does, on its entity [userJob]. */
abstract class PersistentUserActionJob<T : XdUserJob>(val userJob: T) : Job()
