/*
 * Gives the mailbox pool size, read from configuration with default 4.
 */
@file:JvmName("MailboxJobProcessorKt")

package jetbrains.youtrack.mailbox

import jetbrains.youtrack.core.configuration.IntParameter

val maxPoolSize get() = IntParameter.fromConfig("jetbrains.youtrack.mailbox.threads", 4)
