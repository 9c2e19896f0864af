/*
 * Base for the mailbox notification cases: it derives a case's header and template name from its
 * id and leaves the test data and variable list to subclasses. The title and description fall back
 * to defaults when no resource key is given.
 */
package jetbrains.youtrack.mailbox.notifications

import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.sending.NotificationHeaderImpl

/**
 * A notification of the mailbox integration. Its template is the resource `notifications/<id>.ftl`:
 * the first line `Subject: ...` is the subject, the rest the body.
 */
abstract class MailboxFailureNotificationCase(
        override val id: String,
        private val titleKey: String? = null,
        private val descriptionKey: String? = null,
        @Suppress("UNUSED_PARAMETER") oauthProvider: String? = null,
        @Suppress("UNUSED_PARAMETER") oauthError: String? = null
) : NotificationCase {

    /**
     * With no titleKey the id itself is the title, e.g. "mailbox_bad_user".
     */
    open val title: String
        get() = titleKey ?: id

    open val description: String
        get() = descriptionKey.orEmpty()

    open val customizable: Boolean
        get() = true

    override val header: NotificationHeader
        get() = NotificationHeaderImpl(id)

    /**
     * The component type is ignored: for the id mailbox_bad_user every component uses
     * mailbox_bad_user.ftl.
     */
    override fun getTemplateId(type: NotificationComponentType) = "$id.ftl"

    abstract fun extendWithTestData(data: NotificationData, recipient: XdUser)

    abstract fun getAvailableVariables(): Set<NotificationDataProperty<*>>
}
