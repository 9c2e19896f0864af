// Stand-in for Xodus's Job: a unit of work that a job processor runs (see jetbrains.youtrack.core.job).
package jetbrains.exodus.core.execution

abstract class Job {
    abstract fun execute()
}
