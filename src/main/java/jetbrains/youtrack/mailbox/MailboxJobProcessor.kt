/*
 * Processes mailbox jobs on the dedicated mailbox thread pool, with a node-local scope and the
 * bean name mailboxJobProcessor.
 */
package jetbrains.youtrack.mailbox

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import jetbrains.youtrack.core.job.LocalJob
import org.springframework.stereotype.Component

@LocalScoped
@Component("mailboxJobProcessor")
class MailboxJobProcessor(threadPool: MailboxJobThreadPool) : AbstractLocalJobProcessor<LocalJob>(threadPool)
