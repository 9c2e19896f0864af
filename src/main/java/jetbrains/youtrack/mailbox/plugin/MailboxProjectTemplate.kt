/*
 * Registers the mailbox project template as a Spring service that matches only the name mailbox.
 * It hands out a fresh MailboxProjectBuilder on every read of projectBuilder, built from the two
 * autowired collaborators. The template is hidden and sorts last through the maximum ordinal.
 */
package jetbrains.youtrack.mailbox.plugin

import jetbrains.charisma.persistence.customfields.AutoAttachHandler
import jetbrains.charisma.persistent.project.ProjectBuilder
import jetbrains.charisma.persistent.project.ProjectTemplate
import jetbrains.youtrack.api.workflow.WorkflowProvider
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class MailboxProjectTemplate : ProjectTemplate {

    @Autowired
    lateinit var workflowProvider: WorkflowProvider

    @Autowired
    lateinit var autoAttachHandler: AutoAttachHandler

    override fun matches(name: String): Boolean = name == "mailbox"

    /**
     * Reading this before injection completes throws, since both lateinit fields must already be
     * set.
     */
    override val projectBuilder: ProjectBuilder
        get() = MailboxProjectBuilder(workflowProvider, autoAttachHandler)

    override val name: String
        get() = "Name me"

    override val templateId: String
        get() = "Give me id"

    override val description: String
        get() = "Describe me"

    override val ordinal: Int
        get() = Integer.MAX_VALUE

    override val visible: Boolean
        get() = false

    override fun assertCanCreate() {
        super.assertCanCreate()
    }
}
