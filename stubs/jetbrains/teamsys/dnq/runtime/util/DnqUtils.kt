// Stand-in for Xodus-DNQ's DnqUtils: the current thread's session of the in-memory store (kotlinx.dnq.store.XdStore).
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.database.TransientStoreSession
import kotlinx.dnq.store.XdStore

object DnqUtils {
    @JvmStatic
    fun getCurrentTransientSession(): TransientStoreSession = XdStore.session() ?: error("No transaction")
}
