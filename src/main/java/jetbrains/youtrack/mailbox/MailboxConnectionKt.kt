/*
 * Extension helpers for mailbox stores: openStore hands the store work to a MailboxConnection for
 * this mailbox, and closeSafe closes a possibly null store and logs any MessagingException.
 */
@file:JvmName("MailboxConnectionKt")

package jetbrains.youtrack.mailbox

import javax.mail.MessagingException
import javax.mail.Store

import jetbrains.youtrack.mailbox.persistence.XdMailbox

fun XdMailbox.openStore(process: (Store) -> Unit)
    = MailboxConnection(this).open(process)

fun Store?.closeSafe() {
    try {
        if (this != null) {
            close()
        }
    } catch (e: MessagingException) {
        MailboxConnection.logger.error("${getMailboxContext().debugString} Can't close store", e)
    }
}
