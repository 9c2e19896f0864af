/*
 * Reschedules mailbox email fetching when the cron expression in mailbox settings really changes
 * while the application is running. The change is written to both the security log and the regular
 * log.
 */
package jetbrains.youtrack.mailbox.persistence.listeners

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.mailbox.MailboxFetchEmailsScheduling
import jetbrains.youtrack.mailbox.persistence.XdMailboxSettings
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component
class MailboxSettingsListener : SelfRegisteredXdListener<XdMailboxSettings>() {

    override fun updatedSync(old: XdMailboxSettings, current: XdMailboxSettings) {
        // Changes made while the application is in any other state don't reschedule anything here.
        if (old.hasChanges(XdMailboxSettings::cronExpression) && applicationStateHolder.get() == ApplicationState.RUNNING) {
            val oldValue = old.cronExpression
            val newValue = current.cronExpression

            // Whitespace-only edits are ignored, such as "0 * * * *" becoming " 0 * * * * ".
            if (oldValue.trim() != newValue.trim()) {
                mailboxFetchEmailsScheduling.reschedule()

                securityLogger.info { "Mailbox cron expression changed to: $newValue" }
                logger.info { "[Settings] Mailbox cron expression changed to:  $newValue" }
            }
        }
    }

    /**
     * The bean is looked up by name on every access rather than injected.
     */
    private val mailboxFetchEmailsScheduling: MailboxFetchEmailsScheduling
        get() = ServiceLocator.getBean("mailboxFetchEmailsScheduling") as MailboxFetchEmailsScheduling

    companion object : KSecurityLogging()
}
