/*
 * On application start, and only when the server runs as hosted, walks every stored mailbox and
 * forces both its connection and socket timeouts into the range 1 to 60, replacing any
 * out-of-range value with 60.
 */
package jetbrains.youtrack.mailbox.plugin

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class HostedMailboxAppLifecycleListener : AppLifecycleListenerAdapter() {
    override fun start() {
        if (ConfigurationUtil.isYoutrackHosted()) {
            XdMailbox.all().toList().forEach { mailbox ->
                with(mailbox) {
                    // A zero, negative or over-60 value becomes 60, so 0 and 90 both end as 60,
                    // while 30 is kept.
                    if (connectionTimeOut <= 0 || connectionTimeOut > 60) {
                        connectionTimeOut = 60
                    }
                    if (socketTimeOut <= 0 || socketTimeOut > 60) {
                        socketTimeOut = 60
                    }
                }
            }
        }
    }
}
