/*
 * Builds a detached descriptor from a persisted mailbox, taking its status from the fetch
 * lifecycle and converting every rule likewise.
 */
@file:JvmName("MailboxDescriptorKt")

package jetbrains.youtrack.mailbox.management

import java.util.Date

import jetbrains.youtrack.mailbox.fetch.mailboxLifecycle
import jetbrains.youtrack.mailbox.persistence.XdMailbox

import kotlinx.dnq.query.toList

fun XdMailbox.toDescriptor(): MailboxDescriptorImpl {
    val status = mailboxLifecycle.getStatus(this)
    return MailboxDescriptorImpl(entityId.toString(),
                                 if (cloudDefault) login.toString() else "${protocol.name}://${login}@$host:$port",
                                 Date(lastFetchStart),
                                 Date(lastFetchFinish),
                                 status ?: "Idle",
                                 rules.toList().map { it.toDescriptor() })
}
