// Stand-in for YouTrack's entity usages helpers: an entity's id local to its type.
package jetbrains.charisma.persistent.usages

import kotlinx.dnq.XdEntity

val XdEntity.localId: String get() = xdId.substringAfter('-')
