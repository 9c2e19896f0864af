/*
 * Gives any mailbox a seen-message cache property.
 */
@file:JvmName("SeenMessageCacheKt")

package jetbrains.youtrack.mailbox.service

import jetbrains.youtrack.mailbox.persistence.XdMailbox

/**
 * Each read builds a new cache.
 */
val XdMailbox.messageCache: SeenMessageCache
    get() = SeenMessageCache(this)
