package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getFromEmailNotificationProperty() = ServiceLocator.getBean("fromEmailNotificationProperty") as FromEmailNotificationProperty

fun getNewUserNotificationProperty() = ServiceLocator.getBean("newUserNotificationProperty") as NewUserNotificationProperty

fun getRuleMaintainerNotificationProperty() = ServiceLocator.getBean("ruleMaintainerNotificationProperty") as RuleMaintainerNotificationProperty

fun getPasswordNotificationProperty() = ServiceLocator.getBean("passwordNotificationProperty") as PasswordNotificationProperty

fun getInReplyTextNotificationProperty() = ServiceLocator.getBean("inReplyTextNotificationProperty") as InReplyTextNotificationProperty

fun getErrorMessageNotificationProperty() = ServiceLocator.getBean("errorMessageNotificationProperty") as ErrorMessageNotificationProperty

fun getIssueIdNotificationProperty() = ServiceLocator.getBean("issueIdNotificationProperty") as IssueIdNotificationProperty

fun isHostedNotificationProperty() = ServiceLocator.getBean("serviceIsHostedNotificationProperty") as ServiceIsHostedNotificationProperty
