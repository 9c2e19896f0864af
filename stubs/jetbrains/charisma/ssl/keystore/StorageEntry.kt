// Stand-in for YouTrack's REST view of a stored SSL key.
package jetbrains.charisma.ssl.keystore

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class StorageEntry : DatabaseEntity() {
    override val xdEntity: XdStorageEntry by entityDelegate()

    val name: String by readOnlyDelegate { xdEntity.name }
}
