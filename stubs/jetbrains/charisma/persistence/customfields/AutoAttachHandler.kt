// Stand-in for YouTrack's auto-attach of custom fields: fields whose prototype is marked auto-attached join a project.
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.persistence.XdSimpleProjectCustomField
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class AutoAttachHandler {
    fun attach(project: XdProject) {
        XdCustomFieldPrototype.filter { it.autoAttach eq true }.toList()
            .filter { it.getProjectCustomField(project) == null }
            .forEach { XdSimpleProjectCustomField.new(it, project) }
    }
}
