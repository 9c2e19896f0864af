// Stand-in for YouTrack's project custom fields: a field prototype attached to a project; its issues take values.
package jetbrains.charisma.customfields.simple.common.persistence

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1

class XdSimpleProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSimpleProjectCustomField>("SimpleProjectCustomField", TransientStoreContainer) {
        fun new(prototype: XdCustomFieldPrototype, project: XdProject) = new {
            this.prototype = prototype
            this.project = project
        }
    }

    var prototype by xdLink1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CASCADE)
    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    val name: String get() = prototype.name
}
