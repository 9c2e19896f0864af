/*
 * Top-level read-only properties that fetch each notification data property bean from the Spring
 * context through ServiceLocator and cast it to its concrete class. Nothing is cached, so every
 * read repeats the lookup.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.spring.runtime.ServiceLocator

val fromEmailNotificationProperty get() = ServiceLocator.getBean("fromEmailNotificationProperty") as FromEmailNotificationProperty

val newUserNotificationProperty get() = ServiceLocator.getBean("newUserNotificationProperty") as NewUserNotificationProperty

val ruleMaintainerNotificationProperty get() = ServiceLocator.getBean("ruleMaintainerNotificationProperty") as RuleMaintainerNotificationProperty

val passwordNotificationProperty get() = ServiceLocator.getBean("passwordNotificationProperty") as PasswordNotificationProperty

val inReplyTextNotificationProperty get() = ServiceLocator.getBean("inReplyTextNotificationProperty") as InReplyTextNotificationProperty

val errorMessageNotificationProperty get() = ServiceLocator.getBean("errorMessageNotificationProperty") as ErrorMessageNotificationProperty

val issueIdNotificationProperty get() = ServiceLocator.getBean("issueIdNotificationProperty") as IssueIdNotificationProperty

/**
 * The bean name is the default Spring name of the ServiceIsHostedNotificationProperty component,
 * which differs from this property's own name.
 */
val isHostedNotificationProperty get() = ServiceLocator.getBean("serviceIsHostedNotificationProperty") as ServiceIsHostedNotificationProperty
