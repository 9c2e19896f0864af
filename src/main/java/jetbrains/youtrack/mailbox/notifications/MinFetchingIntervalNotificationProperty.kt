/*
 * Spring component that declares an Int notification data property named minFetchingInterval.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component
class MinFetchingIntervalNotificationProperty : IdenticalSerializableNotificationDataProperty<Int> {

    override val type: String
        get() = Integer.TYPE.simpleName

    override val name: String
        get() = "minFetchingInterval"
}
