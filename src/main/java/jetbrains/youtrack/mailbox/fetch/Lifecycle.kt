/*
 * Runs the job only if startIfNotRunning admits this mailbox, then calls finish even when the job
 * throws.
 */
package jetbrains.youtrack.mailbox.fetch

import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.fetch.mailboxLifecycle

fun XdMailbox.fetchLock(job: () -> Unit) {
    if (mailboxLifecycle.startIfNotRunning(this)) {
        try {
            job()
        } finally {
            mailboxLifecycle.finish(this)
        }
    }
}
