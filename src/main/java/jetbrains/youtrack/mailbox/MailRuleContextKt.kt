/*
 * Reads the current thread's rule snapshot from the context bean, and throws when no execute call
 * is active.
 */
@file:JvmName("MailRuleContextKt")

package jetbrains.youtrack.mailbox

import java.util.Locale
import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getMailRuleContextSnapshot(): MailRuleContextSnapshot =
    MailRuleContext::class.java.simpleName
        .let { it.take(1).lowercase(Locale.ROOT) + it.drop(1) }
        .let { ServiceLocator.getBean(it) as MailRuleContext }
        .mailRuleContextSnapshot ?: error("No context set for the current thread")

val mailRuleContextSnapshot: MailRuleContextSnapshot
    @JvmName("mailRuleContextSnapshot") get() = getMailRuleContextSnapshot()
