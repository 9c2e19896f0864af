// Stand-in for Xodus-DNQ's transient entity and session: see kotlinx.dnq.store.XdStore.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity

interface TransientEntity : Entity {
    val isNew: Boolean
    val isRemoved: Boolean
}

interface TransientStoreSession {
    fun flush()
}
