/*
 * Global accessor that fetches the "mailRuleTypeMapping" bean from the service locator each time
 * it is read.
 */
@file:JvmName("MailFilterTypeMappingKt")

package jetbrains.youtrack.mailbox.rest.filters

import jetbrains.youtrack.spring.runtime.ServiceLocator

val mailRuleFilterTypeMapping get() = ServiceLocator.getBean("mailRuleTypeMapping") as MailRuleTypeMapping
