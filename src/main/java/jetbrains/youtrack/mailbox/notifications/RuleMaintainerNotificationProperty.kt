/*
 * Declares the "ruleMaintainer" entity notification data property, typed "User", as a Spring
 * component for lookup by bean name.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.notifications.main.EntityNotificationDataProperty
import org.springframework.stereotype.Component

@Component
class RuleMaintainerNotificationProperty : EntityNotificationDataProperty {
    override val name
        get() = "ruleMaintainer"
    override val type
        get() = "User"
}
