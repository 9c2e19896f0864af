/*
 * Hooks into application startup to rewrite every mailbox stored with the cloud-default flag so
 * that it carries ordinary IMAP connection fields; stop does nothing beyond the interface default.
 */
package jetbrains.youtrack.mailbox.plugin

import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.mailbox.persistence.XdMailProtocol
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class HostedToStandaloneMailboxAppLifecycleListener : AppLifecycleListener {
    override fun start() {
        // Outside the hosted setup, cloud default mailboxes are turned into regular IMAP mailboxes with placeholder settings
        if (!ConfigurationUtil.isYoutrackHosted()) {
            // Matches are collected into a list before any write, so clearing cloudDefault inside
            // the loop does not change the set being iterated.
            XdMailbox.all().filter { it.cloudDefault eq true }
                    .toList()
                    .forEach { mailbox ->
                        mailbox.cloudDefault = false
                        mailbox.host = "imap.host"
                        mailbox.login = "login"
                        mailbox.protocol = XdMailProtocol.IMAP
                    }
        }
    }

    override fun stop() {
        super.stop()
    }
}
