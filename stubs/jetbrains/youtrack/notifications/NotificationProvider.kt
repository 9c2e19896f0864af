// Stand-in for YouTrack's accessor of the notification provider (see jetbrains.youtrack.api.notifications.NotificationProvider).
package jetbrains.youtrack.notifications

import jetbrains.youtrack.api.notifications.NotificationProvider
import jetbrains.youtrack.api.notifications.notificationProvider

fun getNotificationProvider(): NotificationProvider = notificationProvider
