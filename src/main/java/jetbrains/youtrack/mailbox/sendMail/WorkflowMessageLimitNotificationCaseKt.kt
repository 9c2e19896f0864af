package jetbrains.youtrack.mailbox.sendMail

import java.util.Locale

import jetbrains.youtrack.spring.runtime.ServiceLocator

// The bean name is the simple class name with a lowercase first letter
val workflowMessageLimitNotificationCase: WorkflowMessageLimitNotificationCase
    get() {
        val name = WorkflowMessageLimitNotificationCase::class.java.simpleName
        // For example WorkflowMessageLimitNotificationCase becomes
        // workflowMessageLimitNotificationCase; the lookup runs on every access.
        return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as WorkflowMessageLimitNotificationCase
    }
