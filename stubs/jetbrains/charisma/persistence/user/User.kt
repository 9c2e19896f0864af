// Stand-in for YouTrack's REST view of a user.
package jetbrains.charisma.persistence.user

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.string_required
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class User : DatabaseEntity() {
    override val xdEntity: XdUser by entityDelegate()

    /**
     * This stub's view has only four fields; YouTrack's REST user also has others, such as
     * avatarUrl, banned and online.
     */
    var login: String by string_required()
    var fullName: String by string_required()
    var email: String? by string()
    var emailVerified: Boolean by boolean()

    override fun updateFrom(that: Entity) {
        apply(that, User::login)
        apply(that, User::fullName)
        apply(that, User::email)
        apply(that, User::emailVerified)
    }
}
