// Stand-in for Xodus-DNQ's entity API (the maker's library is not used): entity types, enum and natural
// entity types and the model registry, over the in-memory store kotlinx.dnq.store.XdStore.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.store.StoredEntity
import kotlinx.dnq.store.XdStore
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

abstract class XdEntity(val entity: Entity) {
    val xdId: String get() = entity.toIdString()

    val entityId: String get() = entity.toIdString()

    val isNew: Boolean get() = stored.isNew

    val isRemoved: Boolean get() = stored.isRemoved

    open fun constructor() {}

    open fun beforeFlush() {}

    open fun delete() = XdStore.delete(this)

    override fun equals(other: Any?) = other is XdEntity && other.stored.real === stored.real

    override fun hashCode() = stored.real.hashCode()

    override fun toString() = entity.toString()
}

internal val XdEntity.stored: StoredEntity get() = entity as StoredEntity

/**
 * storeContainer is ignored and every type works on the one in-memory XdStore, whereas Xodus-DNQ
 * reaches its store through the given store container.
 */
abstract class XdEntityType<out T : XdEntity>(entityType: String? = null, @Suppress("UNUSED_PARAMETER") storeContainer: Any? = null) {
    @Suppress("UNCHECKED_CAST")
    val entityClass: Class<out T> = generateSequence<Class<*>>(javaClass) { it.superclass }
        .map { it.genericSuperclass }
        .filterIsInstance<ParameterizedType>()
        .first { XdEntityType::class.java.isAssignableFrom(it.rawType as Class<*>) }
        .actualTypeArguments[0].let { (it as? ParameterizedType)?.rawType ?: it } as Class<out T>

    val entityType: String = entityType ?: entityClass.simpleName.removePrefix("Xd")

    /**
     * A type registers itself when constructed; in Xodus-DNQ types are registered explicitly with
     * XdModel, for example by a classpath scan.
     */
    init {
        XdModel.register(this)
    }

    @Suppress("UNCHECKED_CAST")
    open fun wrap(entity: Entity): T =
        if (this is XdNaturalWrapper<*>) naturalWrap(entity) as T
        else entityClass.getConstructor(Entity::class.java).newInstance(entity)

    fun all(): XdQuery<T> = XdQuery {
        XdStore.entities(XdModel.typeNames(entityClass)).asSequence().map { XdStore.wrap(it) }.filterIsInstance(entityClass)
    }

    open fun new(init: T.() -> Unit = {}): T {
        @Suppress("UNCHECKED_CAST")
        val entity = XdStore.wrap(XdStore.create(entityType)) as T
        entity.constructor()
        entity.init()
        return entity
    }
}

abstract class XdNaturalEntityType<out T : XdEntity>(entityType: String? = null, storeContainer: Any? = null) :
    XdEntityType<T>(entityType, storeContainer)

interface XdNaturalWrapper<out T : XdEntity> {
    fun naturalWrap(entity: Entity): T
}

private const val ENUM_NAME = "enumName"

abstract class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    val name: String get() = XdStore.get(stored, ENUM_NAME) as String
}

abstract class XdEnumEntityType<T : XdEnumEntity>(entityType: String? = null, storeContainer: Any? = null) :
    XdNaturalEntityType<T>(entityType, storeContainer) {

    /** Each value is made once, when the type is loaded, outside any session; one kept from an earlier run stands. */
    protected fun enumField(init: T.() -> Unit = {}) = EnumField(init)

    inner class EnumField(private val init: T.() -> Unit) {
        operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, T> {
            val value = XdStore.untracked {
                all().asSequence().firstOrNull { it.name == property.name } ?: new { XdStore.set(stored, ENUM_NAME, property.name); init() }
            }
            return ReadOnlyProperty { _, _ -> value }
        }
    }
}

fun <T : XdEntity> Entity.toXd(): T {
    @Suppress("UNCHECKED_CAST")
    return XdStore.wrap(this as StoredEntity) as T
}

class XdModelNode(val entityType: XdEntityType<*>)

/** Registers extension properties that a plug-in adds to the model's types. */
interface XdModelPlugin {
    val typeExtensions: List<KProperty1<out XdEntity, *>>
}

object XdModel {
    private val types = ConcurrentHashMap<String, XdEntityType<*>>()

    fun register(type: XdEntityType<*>) {
        types[type.entityType] = type
    }

    operator fun get(entityType: String): XdModelNode? = types[entityType]?.let { XdModelNode(it) }

    fun type(entityType: String): XdEntityType<*> = types[entityType] ?: error("Unknown entity type $entityType")

    fun typeNames(entityClass: Class<*>) = types.values.filter { entityClass.isAssignableFrom(it.entityClass) }.map { it.entityType }
}
