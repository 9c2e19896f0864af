/*
 * Maps a stored seen message to a descriptor, wrapping its date in a Date and nulling absent issue
 * or status.
 */
@file:JvmName("SeenMessageDescriptorKt")

package jetbrains.youtrack.mailbox.management

import java.util.Date

import jetbrains.youtrack.mailbox.persistence.XdSeenMessage

fun XdSeenMessage.toDescriptor () =
        SeenMessageDescriptorImpl(entityId.toString(), id, fromEmail, Date(date), issue?.idReadable, status?.presentation)
