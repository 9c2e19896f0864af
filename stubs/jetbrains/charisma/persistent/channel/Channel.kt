// Stand-in for YouTrack's issue channels in REST: the view of a channel and the beans that map channel types to views.
package jetbrains.charisma.persistent.channel

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.persistent.XdChannel
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntityType

open class Channel : DatabaseEntity() {
    override val xdEntity: XdChannel by entityDelegate()

    val name: String by readOnlyDelegate { xdEntity.name }
}

interface ChannelTypeAware {
    val persistentClass: XdEntityType<*>
    val gapClass: Class<out Channel>
}
