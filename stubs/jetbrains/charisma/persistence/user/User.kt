// Stand-in for YouTrack's REST view of a user.
package jetbrains.charisma.persistence.user

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class User : DatabaseEntity() {
    override val xdEntity: XdUser by entityDelegate()

    val login: String by readOnlyDelegate { xdEntity.login }
    val fullName: String by readOnlyDelegate { xdEntity.fullName }
    val email: String? by readOnlyDelegate { xdEntity.email }
}
