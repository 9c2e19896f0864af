/*
 * Builds a project preset for receiving mail. After the base builder creates the project, it sets
 * the reply-to address, creates a cloud-default mailbox whose rule routes mail into the project,
 * attaches two string fields and workflows, and logs a statistics event. The mailbox login and the
 * reply-to address share one address derived from the application domain.
 */
package jetbrains.youtrack.mailbox.plugin

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.persistence.XdSimpleProjectCustomField
import jetbrains.charisma.customfields.simple.common.stringFieldType
import jetbrains.charisma.persistence.customfields.AutoAttachHandler
import jetbrains.charisma.persistent.project.ProjectBuilder
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.service.UniqueNameUtil
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.api.workflow.WorkflowProvider
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.mailbox.persistence.XdDefaultUserPolicy
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.persistence.XdSpamFilterMode
import jetbrains.youtrack.persistent.replyToEmail
import jetbrains.youtrack.spring.runtime.ServiceLocator

class MailboxProjectBuilder(private val workflowProvider: WorkflowProvider,
                            private val autoAttachHandler: AutoAttachHandler) : ProjectBuilder() {
    companion object {
        /**
         * The escaped dollar signs keep ${from}, ${to} and ${cc} literal in Kotlin, so they reach
         * the rule unexpanded.
         */
        private const val command = "Last message related emails " +
                "\${from} " +
                "\${to} " +
                "\${cc}"
    }

    private val email = xdApplicationMetaData.domain + "@youtrack.cloud"

    override fun createCopy(): ProjectBuilder {
        val builder = MailboxProjectBuilder(workflowProvider, autoAttachHandler)
        // The constructor passes on only the two collaborators, and copyFrom carries over the base
        // builder's settings.
        builder.copyFrom(this)
        return builder
    }

    override fun buildProject(): XdProject {
        val project = super.buildProject()
        project.replyToEmail = email

        createMailbox(project)
        attachStringField(project, "Last message related emails")
        attachStringField(project, "All related emails")

        attachWorkflows(project, "notify-multiple-unregistered-users")

        autoAttachHandler.attach(project)
        workflowProvider.attachAutoAttachedWorkflows(project)

        statisticsService.logServerEvent(
                ServiceLocator.getBean("fromMailboxProjectTemplate") as StatisticsProvider)

        return project
    }

    private fun createMailbox(project: XdProject) {
        val defaultCloudMailbox = XdMailbox.new {
            cloudDefault = true
            login = email
        }

        XdMailboxRule.new {
            mailbox = defaultCloudMailbox
            this.project = project
            // Senders fall under a default-user policy built from the user who is logged in while
            // the project is built.
            fromPolicy = XdDefaultUserPolicy.new(loggedInUser)
            newIssueCommand = command
            newCommentCommand = command
            spamFilterMode = XdSpamFilterMode.MARK_TICKETS
        }
    }

    private fun attachStringField(project: XdProject, customFieldName: String) {
        // The callback accepts a candidate name if no prototype with that name is used in this
        // project, or if the one used is a string field; otherwise UniqueNameUtil tries a
        // candidate built with the short-name suffix.
        val actualName = UniqueNameUtil.generateUniqueName(customFieldName, "_${project.shortName}") { uniqueName ->
            val existing = XdCustomFieldPrototype.findPrototypeUsedInProject(uniqueName, project)
            existing == null || existing.type == stringFieldType
        }

        val prototype = stringFieldType.findOrCreatePrototype(actualName)
        val pcf = prototype.getProjectCustomField(project)
        // The project field is created only when the prototype is not yet attached, so an existing
        // field is never duplicated.
        if (pcf == null) {
            XdSimpleProjectCustomField.new(prototype, project)
        }
    }

    private fun attachWorkflows(project: XdProject, vararg names: String) {
        names.forEach { workflowProvider.attachWorkflow(it, project) }
    }
}
