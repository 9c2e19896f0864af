/*
 * Declares the "isHosted" notification data property as a Spring component; its type string is the
 * Java simple name of Kotlin's Boolean class.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component
class ServiceIsHostedNotificationProperty : IdenticalSerializableNotificationDataProperty<Boolean> {

    override val name: String
        get() = "isHosted"

    override val type: String
        get() = Boolean::class.java.simpleName
}
