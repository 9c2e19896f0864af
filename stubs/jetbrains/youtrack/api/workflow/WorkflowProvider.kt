// Stand-in for YouTrack's workflow attachment API: there is no workflow engine here, attaching is logged.
package jetbrains.youtrack.api.workflow

import jetbrains.youtrack.core.persistent.issue.XdProject
import mu.KLogging
import org.springframework.stereotype.Component

interface WorkflowProvider {
    fun attachWorkflow(name: String, project: XdProject)

    fun attachAutoAttachedWorkflows(project: XdProject)
}

@Component
class NoWorkflowProvider : WorkflowProvider {
    companion object : KLogging()

    override fun attachWorkflow(name: String, project: XdProject) = logger.info { "No workflow engine: workflow $name not attached to $project" }

    override fun attachAutoAttachedWorkflows(project: XdProject) {}
}
