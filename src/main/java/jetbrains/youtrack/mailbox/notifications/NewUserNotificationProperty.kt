/*
 * Spring component declaring an entity notification data property named newUser, with its type
 * reported as "User".
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.notifications.main.EntityNotificationDataProperty
import org.springframework.stereotype.Component

@Component
class NewUserNotificationProperty : EntityNotificationDataProperty {

    override val type: String
        get() = "User"

    override val name: String
        get() = "newUser"
}
