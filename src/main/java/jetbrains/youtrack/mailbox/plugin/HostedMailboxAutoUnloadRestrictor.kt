/*
 * Allows hosted auto-unload only when no mailbox rule is enabled; with no rules at all, none
 * returns true.
 */
package jetbrains.youtrack.mailbox.plugin

import jetbrains.youtrack.api.hosted.HostedAutoUnloadRestrictor
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Service

@Service
open class HostedMailboxAutoUnloadRestrictor : HostedAutoUnloadRestrictor {
  override fun canAutoUnload(): Boolean {
    return XdMailboxRule.all().asSequence().none { !it.disabled }
  }
}
