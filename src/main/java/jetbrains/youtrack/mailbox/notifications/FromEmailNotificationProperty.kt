/*
 * Spring-registered notification data property named "fromEmail" that carries a String. Its type
 * is reported as that class's simple name.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component
class FromEmailNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {
    override val name: String
        get() = "fromEmail"
    override val type: String
        get() = String::class.java.simpleName
}
