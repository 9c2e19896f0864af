/*
 * Exposes the mailbox cron schedule, held in the global mailbox settings, as a REST entity.
 * Application-level readers or project updaters may read it, but only application-level admins may
 * change it. An update copies just the cron expression. It also reports a minimum interval taken
 * from the scheduling options.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.scheduling.SchedulingOptions
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.mailbox.persistence.XdMailboxSettings

open class CronSettings : DatabaseEntity() {
    override val xdEntity: XdMailboxSettings by entityDelegate()

    var cronExpression: String? by string()

    /**
     * Read once per instance and only reported; nothing in this class checks cronExpression
     * against it.
     */
    val minCronIntervalForHosted: Int = SchedulingOptions.minIntervalBetweenCronJobsForHostedYouTrack

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, CronSettings::cronExpression)
    }

    override fun isAccessible(): Boolean {
        // Either permission is enough; UPDATE_PROJECT is checked without naming any project.
        return security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP) || security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT)
    }

    override fun canUpdate() = security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
}
