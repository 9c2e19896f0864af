// Stand-in for YouTrack's main notification data properties and groups.
package jetbrains.youtrack.notifications.main

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.HostNotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.PrivateNotificationGroup

interface EntityNotificationDataProperty : NotificationDataProperty<Entity>

val messageIdNotificationProperty: NotificationDataProperty<String> = HostNotificationDataProperty("messageId", "String")

val integrationConfigurationNotificationProperty: NotificationDataProperty<Entity> = HostNotificationDataProperty("integration", "Entity")

val miscellaneousGroup: NotificationGroup = PrivateNotificationGroup("miscellaneous")
