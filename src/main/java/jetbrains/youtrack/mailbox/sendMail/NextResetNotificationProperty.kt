/*
 * Registers a notification data property named "next_reset" that carries a String value.
 */
package jetbrains.youtrack.mailbox.sendMail

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component
class NextResetNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {
    override val name: String get() {
        return "next_reset"
    }

    override val type: String get() {
        // Reports the simple Java class name of String as the type string.
        return String::class.java.simpleName
    }
}
