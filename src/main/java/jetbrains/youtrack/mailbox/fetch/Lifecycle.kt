package jetbrains.youtrack.mailbox.fetch

import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.rest.mailboxLifecycle

fun XdMailbox.fetchLock(job: () -> Unit) {
    if (mailboxLifecycle.startIfNotRunning(this.entity)) {
        try {
            job()
        } finally {
            mailboxLifecycle.finish(this.entity)
        }
    }
}
