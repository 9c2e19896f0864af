/*
 * Runs a lambda with this snapshot set as the current thread's rule context, via the context
 * bean's execute; a snapshot that is already set takes precedence.
 */
@file:JvmName("MailRuleContextSnapshotKt")

package jetbrains.youtrack.mailbox

import java.util.Locale
import jetbrains.youtrack.spring.runtime.ServiceLocator

fun <T> MailRuleContextSnapshot.inContext(lambda: () -> T): T {
    val mailRuleContext =
        MailRuleContext::class.java.simpleName
            .let { it.take(1).lowercase(Locale.ROOT) + it.drop(1) }
            .let { ServiceLocator.getBean(it) as MailRuleContext }

    return mailRuleContext.execute(this, lambda)
}
