/*
 * Serves the single mailbox cron settings object as JSON at admin/integrations/mailbox/cron,
 * backed by the global XdMailboxSettings record.
 */
package jetbrains.youtrack.mailbox.rest

import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.gaprest.YouTrackSingletonResource
import jetbrains.youtrack.mailbox.persistence.XdMailboxSettings

import org.springframework.stereotype.Component

@Path("admin/integrations/mailbox/cron")
@Produces(MediaType.APPLICATION_JSON)
@Component
class CronSettingsResource : YouTrackSingletonResource<CronSettings>(CronSettings::class) {

    /**
     * The cast throws ClassCastException if the stored entity is not a TransientEntity.
     */
    override fun getValue(): TransientEntity = XdMailboxSettings.get().entity as TransientEntity
}
