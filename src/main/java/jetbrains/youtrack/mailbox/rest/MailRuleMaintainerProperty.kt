/*
 * Exposes MailRule.maintainer as a mutable property reference: set accepts a User or null, and any
 * other value, or a receiver that is not a MailRule, throws.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.persistence.user.User
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailRuleMaintainerProperty : MutablePropertyReference1Impl(MailRule::class.java, "maintainer", "getMaintainer()Ljetbrains/charisma/persistence/user/User;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).maintainer
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).maintainer = value as User?
    }
}
