/*
 * Declares a String notification data property keyed "support_email", whose type is reported as
 * the simple class name "String".
 */
package jetbrains.youtrack.mailbox.sendMail

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component
class SupportEmailNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {
    override val name get() = "support_email"

    override val type get() = String::class.java.simpleName
}
