/*
 * Read-only reference to MailRule.policy: only get is defined, returning the rule's FromPolicy as
 * Any.
 */
package jetbrains.youtrack.mailbox.rest

import kotlin.jvm.internal.PropertyReference1Impl

internal object MailRulePolicyProperty : PropertyReference1Impl(MailRule::class.java, "policy", "getPolicy()Ljetbrains/youtrack/mailbox/rest/FromPolicy;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).policy
    }
}
