// Stand-in for YouTrack core's issues and projects: readable ids `<project short name>-<number>`, custom field values by field name.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.store.StoredEntity
import kotlinx.dnq.store.XdStore
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdProjectType(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdProjectType>("ProjectType", TransientStoreContainer) {
        val DEFAULT by enumField()
        val HELPDESK by enumField()
    }
}

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project", TransientStoreContainer) {
        fun findByKey(shortName: String): XdProject? = query(XdProject::shortName eq shortName).firstOrNull()
    }

    var name by xdRequiredStringProp()
    var shortName by xdRequiredStringProp()
    var description by xdStringProp()
    var archived by xdBooleanProp()
    var type by xdLink1(XdProjectType)
    var leader by xdLink0_1(XdUser)

    val issues: XdQuery<XdIssue> get() = XdIssue.filter { it.project eq this@XdProject }

    override fun constructor() {
        type = XdProjectType.DEFAULT
    }

    override fun toString() = shortName
}

class XdIssue(entity: Entity) : XdProjectDocument(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue", TransientStoreContainer) {
        fun new(reporter: XdUser, project: XdProject, draft: Boolean, init: (XdIssue) -> Unit): XdIssue = new {
            this.reporter = reporter
            this.project = project
            if (!draft) assignNumber()
            init(this)
        }

        /** The issue with the readable id `PRJ-12`, if any. */
        fun findByReadableId(id: String): XdIssue? {
            val project = findByKey(id.substringBeforeLast('-')) ?: return null
            val number = id.substringAfterLast('-').toIntOrNull() ?: return null
            return project.issues.asSequence().firstOrNull { it.numberInProject == number }
        }

        private fun findByKey(shortName: String) = XdProject.findByKey(shortName) ?: XdProject.all().asSequence()
            .firstOrNull { it.shortName.equals(shortName, ignoreCase = true) }
    }

    var summary by xdStringProp()
    var description by xdStringProp()
    var numberInProject by xdIntProp()
    val tags by xdLink0_N(XdIssueTag)

    val idReadable: String get() = "${project.shortName}-$numberInProject"
    val deleted: Boolean get() = isRemoved

    /** A custom field's value (fields are attached to the project, see XdSimpleProjectCustomField). */
    fun getFieldValue(field: String): String? = XdStore.get(entity as StoredEntity, "field:$field") as String?

    fun setFieldValue(field: String, value: String?) {
        XdStore.set(entity as StoredEntity, "field:$field", value)
        updated = System.currentTimeMillis()
    }

    override fun beforeFlush() {
        if (numberInProject == 0) assignNumber()
    }

    private fun assignNumber() = synchronized(XdIssue) {
        numberInProject = (project.issues.asSequence().maxOfOrNull { it.numberInProject } ?: 0) + 1
    }

    override fun toString() = idReadable
}
