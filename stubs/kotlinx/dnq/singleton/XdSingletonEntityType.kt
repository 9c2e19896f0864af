// Stand-in for Xodus-DNQ's singleton entity types, over the in-memory store (kotlinx.dnq.store.XdStore).
package kotlinx.dnq.singleton

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull

abstract class XdSingletonEntityType<T : XdEntity>(entityType: String? = null, storeContainer: Any? = null) :
    XdNaturalEntityType<T>(entityType, storeContainer) {

    open fun initSingleton(entity: T) {}

    /** The one entity of this type, made and initialised on first use. */
    fun get(): T = synchronized(this) { all().firstOrNull() ?: new { initSingleton(this) } }
}
