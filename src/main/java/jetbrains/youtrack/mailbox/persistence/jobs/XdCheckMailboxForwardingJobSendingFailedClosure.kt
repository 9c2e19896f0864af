/*
 * Serves as an error callback: it calls sendingFailed with the stored forwarded address, rule and
 * author inside a transaction, and only if that returns normally logs the exception as a warning.
 */
package jetbrains.youtrack.mailbox.persistence.jobs

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule

class XdCheckMailboxForwardingJobSendingFailedClosure(
        private val forwardedEmailAddress: String,
        private val rule: XdMailboxRule,
        private val author: XdUser
) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        transactional {
            sendingFailed(forwardedEmailAddress, rule, author)
        }
        XdCheckMailboxForwardingJob.logger.warn("Failed to send message to check forwarding setup", error)
    }
}
