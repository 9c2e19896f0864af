package jetbrains.youtrack.mailbox.sendMail

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component
class SupportEmailNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {
    override fun getName() = "support_email"

    override fun getType() = String::class.java.simpleName
}
