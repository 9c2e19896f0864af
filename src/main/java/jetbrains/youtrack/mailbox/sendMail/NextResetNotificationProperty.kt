package jetbrains.youtrack.mailbox.sendMail

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component
class NextResetNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {
    override fun getName(): String {
        return "next_reset"
    }

    override fun getType(): String {
        return String::class.java.simpleName
    }
}
