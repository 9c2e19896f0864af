/*
 * Registers a notification data property named "limit" that carries an Int value.
 */
package jetbrains.youtrack.mailbox.sendMail

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component
class LimitNotificationProperty : IdenticalSerializableNotificationDataProperty<Int> {
    override val name: String get() {
        return "limit"
    }

    override val type: String get() {
        // Reports the simple Java class name of Kotlin's Int as the type string.
        return Int::class.java.simpleName
    }
}
