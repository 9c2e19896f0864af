package jetbrains.youtrack.mailbox.persistence.jobs

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule

// Stores the id of the sent test message and marks the check as waiting for the forwarded copy.
internal class XdCheckMailboxForwardingJobAwaitForwardClosure(private val job: XdCheckMailboxForwardingJob,
                                                              private val messageId: String,
                                                              private val rule: XdMailboxRule) : (TransientStoreSession) -> Unit {
    /**
     * Runs inside the caller's transaction; the session argument is not used.
     */
    override fun invoke(session: TransientStoreSession) {
        job.messageId = messageId
        // If the rule has no check job, only the message id is stored.
        rule.checkConnectionJob?.connectionStatus = XdMailboxForwardingConnectionStatus.AWAITING_FORWARDED_MESSAGE
    }
}
