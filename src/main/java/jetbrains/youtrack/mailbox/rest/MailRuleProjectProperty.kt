/*
 * Mutable reference to the project of a MailRule: get returns MailRule.project, set assigns a
 * Project or null, and any other value fails the cast.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.persistent.Project
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object MailRuleProjectProperty : MutablePropertyReference1Impl(MailRule::class.java, "project", "getProject()Ljetbrains/charisma/persistent/Project;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as MailRule).project
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as MailRule).project = value as Project?
    }
}
