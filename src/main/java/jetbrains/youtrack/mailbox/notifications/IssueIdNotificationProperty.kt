/*
 * Spring-registered notification data property named "issueId" that carries a String. Its type is
 * reported as that class's simple name.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component
class IssueIdNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {
    override val name: String
        get() = "issueId"
    override val type: String
        get() = String::class.java.simpleName
}
