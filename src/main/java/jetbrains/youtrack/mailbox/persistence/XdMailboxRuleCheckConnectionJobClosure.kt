/*
 * Yields a property reference to XdCheckMailboxForwardingJob.created on each read.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.youtrack.mailbox.persistence.jobs.XdCheckMailboxForwardingJob

internal val XdMailboxRuleCheckConnectionJobClosure get() = XdCheckMailboxForwardingJob::created
