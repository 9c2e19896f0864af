/*
 * Spring component that links the persistent XdMailboxChannel entity type to the MailboxChannel
 * REST class, as the ChannelTypeAware contract requires.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.persistent.channel.Channel
import jetbrains.charisma.persistent.channel.ChannelTypeAware
import jetbrains.youtrack.mailbox.persistence.XdMailboxChannel

import kotlinx.dnq.XdEntityType

import org.springframework.stereotype.Component

@Component
class MailboxChannelTypeAware : ChannelTypeAware {

    override val persistentClass: XdEntityType<*>
        get() = XdMailboxChannel.Companion

    override val gapClass: Class<out Channel>
        get() = MailboxChannel::class.java
}
