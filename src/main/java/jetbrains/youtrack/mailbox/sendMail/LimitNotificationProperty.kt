package jetbrains.youtrack.mailbox.sendMail

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component
class LimitNotificationProperty : IdenticalSerializableNotificationDataProperty<Int> {
    override fun getName(): String {
        return "limit"
    }

    override fun getType(): String {
        return Int::class.java.simpleName
    }
}
