/*
 * Declares the "password" String notification data property as a Spring component, so it can be
 * looked up by bean name.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component
class PasswordNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {

    override val name: String
        get() = "password"

    override val type: String
        get() = String::class.java.simpleName
}
