// Stand-in for YouTrack's custom field prototypes: named, typed fields that XdSimpleProjectCustomField attaches to projects.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.simple.common.persistence.XdSimpleProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp

data class FieldType(val id: String) {
    fun findOrCreatePrototype(name: String): XdCustomFieldPrototype =
        XdCustomFieldPrototype.filter { (it.name eq name) and (it.typeId eq id) }.firstOrNull()
            ?: XdCustomFieldPrototype.new { this.name = name; typeId = id }
}

class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>("CustomFieldPrototype", TransientStoreContainer) {
        fun findPrototypeUsedInProject(name: String, project: XdProject): XdCustomFieldPrototype? =
            XdSimpleProjectCustomField.filter { (it.project eq project) and (it.prototype.name eq name) }.firstOrNull()?.prototype
    }

    var name by xdRequiredStringProp()
    var typeId by xdRequiredStringProp()
    var autoAttach by xdBooleanProp()

    val type: FieldType get() = FieldType(typeId)

    fun getProjectCustomField(project: XdProject): XdSimpleProjectCustomField? =
        XdSimpleProjectCustomField.filter { (it.project eq project) and (it.prototype eq this@XdCustomFieldPrototype) }.firstOrNull()
}
