/*
 * Singleton entity in the transient store that holds a required cron expression. It is seeded with
 * a default when the singleton is first created, and the cron validator checks it before every
 * flush.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.charisma.maintenance.cronValidator
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdRequiredStringProp

@Suppress("unused")
class XdMailboxSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdMailboxSettings>(entityType = "MailboxSettings", storeContainer = TransientStoreContainer) {
        override fun initSingleton(settings: XdMailboxSettings) {
            // Seconds-first cron format: fires at second 0 of every second minute.
            settings.cronExpression = "0 0/2 * * * ?"
        }
    }

    /**
     * An invalid expression makes this throw during the flush, not when the property is assigned.
     */
    override fun beforeFlush() {
        cronValidator.assertValidCronExpression(cronExpression)
    }

    var cronExpression by xdRequiredStringProp()
}
