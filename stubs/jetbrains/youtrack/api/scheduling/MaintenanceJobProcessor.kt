// Stand-in for YouTrack's maintenance job processor: a local job processor with a small thread pool of its own.
package jetbrains.youtrack.api.scheduling

import jetbrains.youtrack.core.job.AbstractJobThreadPool
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import jetbrains.youtrack.core.job.LocalJob

val maintenanceJobProcessor: AbstractLocalJobProcessor<LocalJob> =
    object : AbstractLocalJobProcessor<LocalJob>(object : AbstractJobThreadPool("maintenance", 2) {}) {}
