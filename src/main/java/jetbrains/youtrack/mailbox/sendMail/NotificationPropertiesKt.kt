/*
 * Exposes the two notification property components as top-level values that are looked up through
 * ServiceLocator.
 */
@file:JvmName("NotificationPropertiesKt")

package jetbrains.youtrack.mailbox.sendMail

import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Each access fetches the bean by name and casts it; the cast fails if the bean has another type.
 */
val limitNotificationProperty: LimitNotificationProperty
    get() = ServiceLocator.getBean("limitNotificationProperty") as LimitNotificationProperty

val nextResetNotificationProperty: NextResetNotificationProperty
    get() = ServiceLocator.getBean("nextResetNotificationProperty") as NextResetNotificationProperty
