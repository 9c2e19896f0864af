/*
 * On application start, and only on hosted installations, resets mailbox connection and socket
 * timeouts that fall outside the allowed range to 60. Other installations are not touched.
 */
package jetbrains.youtrack.mailbox.plugin

import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.mailbox.persistence.XdMailbox

import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

@Component
class StandaloneToHostedMailboxAppLifecycleListener : AppLifecycleListener {

    override fun start() {
        if (ConfigurationUtil.isYoutrackHosted()) {
            // Hosted instances keep mailbox timeouts within (0, 60]
            XdMailbox.all().toList().forEach {
                // Each timeout is checked on its own. For example, 0 or 120 becomes 60, while 30
                // stays 30.
                if (it.connectionTimeOut <= 0 || it.connectionTimeOut > 60) {
                    it.connectionTimeOut = 60
                }
                if (it.socketTimeOut <= 0 || it.socketTimeOut > 60) {
                    it.socketTimeOut = 60
                }
            }
        }
    }

    /**
     * Adds nothing beyond the inherited stop behaviour.
     */
    override fun stop() {
        super.stop()
    }
}
