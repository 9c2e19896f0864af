// Stand-in for Xodus-DNQ's AssociationSemantics: reads a link of the in-memory store (kotlinx.dnq.store.XdStore).
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.store.StoredEntity
import kotlinx.dnq.store.XdStore

object AssociationSemantics {
    @JvmStatic
    fun getToOne(entity: Entity, linkName: String): Entity? = XdStore.targets(entity as StoredEntity, linkName).firstOrNull()
}
