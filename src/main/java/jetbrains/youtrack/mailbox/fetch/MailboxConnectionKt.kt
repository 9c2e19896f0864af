/*
 * Shorthand that connects a mailbox's store, passes it to process, then closes it.
 */
@file:JvmName("MailboxConnectionKt")

package jetbrains.youtrack.mailbox.fetch

import javax.mail.Store
import jetbrains.youtrack.mailbox.persistence.XdMailbox

fun XdMailbox.openStore(process: (Store) -> Unit) = MailboxConnection(this).open(process)
