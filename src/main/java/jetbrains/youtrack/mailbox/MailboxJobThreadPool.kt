/*
 * Registers the thread pool named "mailbox", sized by maxPoolSize.
 */
package jetbrains.youtrack.mailbox

import jetbrains.youtrack.core.job.AbstractJobThreadPool
import org.springframework.stereotype.Component

@Component
class MailboxJobThreadPool : AbstractJobThreadPool("mailbox", maxPoolSize)
