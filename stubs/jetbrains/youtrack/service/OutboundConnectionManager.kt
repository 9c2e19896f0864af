// Stand-in for YouTrack's outbound connection policy: hosts listed in system property
// `jetbrains.youtrack.outbound.deniedHosts` (comma-separated) are not allowed, others are.
package jetbrains.youtrack.service

import javax.mail.MessagingException
import org.springframework.stereotype.Component

class ConnectionToRemoteHostNotAllowedException(message: String) : MessagingException(message)

@Component
class OutboundConnectionManager {
    fun isConnectionAllowed(host: String): Boolean =
        System.getProperty("jetbrains.youtrack.outbound.deniedHosts", "").split(",").none { it.trim().equals(host, ignoreCase = true) }
}
