// Stand-in for Xodus-DNQ's entity utilities, over the in-memory store (kotlinx.dnq.store.XdStore).
package kotlinx.dnq.util

import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.store.StoredEntity
import kotlinx.dnq.store.XdPropKind
import kotlinx.dnq.store.XdStore
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance

private val XdEntity.stored get() = (entity as StoredEntity).real

/** Whether the property differs from its value before the changes not flushed yet; on a new entity, whether it is set. */
fun XdEntity.hasChanges(property: KProperty1<*, *>): Boolean {
    val key = XdStore.keyOf(stored, property.name)
    val before = XdStore.before(stored)
    return synchronized(XdStore) {
        if (stored.newIn != null) stored.props[key] != null || stored.links[key]?.isNotEmpty() == true
        else before != null && (before.props[key] != stored.props[key] || (before.links[key] ?: emptySet<Any>()) != (stored.links[key] ?: emptySet<Any>()))
    }
}

/** The property's value before the changes not flushed yet. */
fun <R : XdEntity, T> R.getOldValue(property: KProperty1<R, T>): T? {
    val before = XdStore.before(stored) ?: return property.get(this)
    val meta = XdStore.meta(stored, property.name)
    val key = meta?.key ?: property.name
    @Suppress("UNCHECKED_CAST")
    return if (meta == null || meta.kind == XdPropKind.SIMPLE) synchronized(XdStore) { before.props[key] } as T?
    else XdStore.targets(before, key).firstOrNull()?.let { XdStore.wrap(it) } as T?
}

fun <T : XdEntity> XdEntityType<T>.findById(id: String): T {
    val entity = XdStore.findById(id)?.takeIf { it.type in kotlinx.dnq.XdModel.typeNames(entityClass) }
        ?: throw EntityRemovedInDatabaseException(entityType, id)
    @Suppress("UNCHECKED_CAST")
    return XdStore.wrap(entity) as T
}

@Suppress("UNCHECKED_CAST")
val <T : XdEntity> KClass<T>.entityType: XdEntityType<T>
    get() = companionObjectInstance as XdEntityType<T>
