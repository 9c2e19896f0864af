// Stand-in for YouTrack core's transactions: sessions of the in-memory entity store (kotlinx.dnq.store.XdStore).
package jetbrains.youtrack.core

import jetbrains.exodus.database.TransientStoreSession
import kotlinx.dnq.store.XdStore

/** The store that the entity types name; the in-memory store has one. */
object TransientStoreContainer

/** Runs [block] in the thread's session (a new one if there is none, flushed at its end); a failed block is undone. */
fun <T> transactional(block: (TransientStoreSession) -> T): T = XdStore.transactional(block)

fun <T> transactionalReadonly(block: (TransientStoreSession) -> T): T = XdStore.transactional(block)

fun flush() {
    XdStore.session()?.flush()
}
