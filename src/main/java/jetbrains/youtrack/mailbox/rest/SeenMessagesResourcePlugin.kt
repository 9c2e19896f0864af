/*
 * Mounts the seen-messages resource under each mailbox's "emails" path, building a
 * SeenMessagesResource from that mailbox's stored entity.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource

import org.springframework.stereotype.Component

@Component
class SeenMessagesResourcePlugin : PluginResource<Mailbox> {
    override fun invoke(item: Mailbox): XodusRootEntitySequenceResource {
        return SeenMessagesResource(item.xdEntity)
    }

    override val path: String = "emails"
}
