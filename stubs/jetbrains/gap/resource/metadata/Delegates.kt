// Stand-in for GAP's field metadata: the delegates that REST views declare their JSON fields with. A view over
// stored data reads and writes the entity's property of the same name; a parsed view keeps what the JSON gave.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Makes the sub-resource that a link field is reached by (`<view>/{id}/<field>`). */
interface ResourceFactory {
    fun create(parent: Entity, name: String, type: Class<*>): Any
}

class LinkMetaData(val oppositeName: String?, val resourceFactory: ResourceFactory?)

/** What a view class declares of a field: its stored name, the views it links to, its sub-resource. */
class FieldMeta(val key: String, val type: Class<*>?, val resource: ResourceFactory?)

private val metas = ConcurrentHashMap<Pair<Class<*>, String>, FieldMeta>()

fun fieldMeta(type: Class<*>, name: String): FieldMeta? = metas[type to name]

open class ReadOnlyDelegate<in R : Entity, T>(private val getter: (() -> T)?, internal val type: Class<*>? = null) : ReadOnlyProperty<R, T> {
    internal var key: String? = null
    internal var resource: ResourceFactory? = null

    open operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyDelegate<R, T> = also { register(thisRef, property) }

    protected fun register(thisRef: Any?, property: KProperty<*>) {
        if (thisRef != null) metas.putIfAbsent(thisRef.javaClass to property.name, FieldMeta(key ?: property.name, type, resource))
    }

    protected open fun read(thisRef: R, property: KProperty<*>): Any? =
        if (getter != null) getter.invoke() else thisRef.readField(property.name, key ?: property.name, type)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val value = if (thisRef.gapParsed) thisRef.gapFields[property.name] else read(thisRef, property)
        return (value ?: defaultOf(property)) as T
    }

    private fun defaultOf(property: KProperty<*>): Any? = when (property.returnType.classifier) {
        Boolean::class -> false
        Int::class -> 0
        Long::class -> 0L
        else -> null
    }
}

open class Delegate<in R : Entity, T>(type: Class<*>? = null) : ReadOnlyDelegate<R, T>(null, type), ReadWriteProperty<R, T> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): Delegate<R, T> = also { register(thisRef, property) }

    /** The field is stored under [key]. */
    fun by(key: String): Delegate<R, T> = also { this.key = key }

    /** The field is reached as a sub-resource made by [factory]. */
    fun resource(factory: ResourceFactory): Delegate<R, T> = also { resource = factory }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = thisRef.writeField(property.name, key ?: property.name, value)
}

/** A field whose value (over stored data) [factory] makes from the view, the field's name, its opposite and type. */
open class DelegateImpl<R : Entity, T>(
    private val factory: (R, String, String?, Class<*>) -> T,
    type: Class<*>,
    private val oppositeName: String?,
    data: LinkMetaData?
) : Delegate<R, T>(type) {
    init {
        resource = data?.resourceFactory
    }

    override fun read(thisRef: R, property: KProperty<*>): Any? = factory(thisRef, key ?: property.name, oppositeName, type!!)
}

fun <T> readOnlyDelegate(getter: () -> T) = ReadOnlyDelegate<Entity, T>(getter)

fun <R : Entity, T> delegate(init: () -> Delegate<R, T>): Delegate<R, T> = init()

@Suppress("UNCHECKED_CAST")
fun <R : Entity, T> nullableDelegate(init: () -> Delegate<R, T>): Delegate<R, T?> = init() as Delegate<R, T?>

fun string() = Delegate<Entity, String?>()

fun string_required() = Delegate<Entity, String>()

fun text() = Delegate<Entity, String?>()

fun boolean() = Delegate<Entity, Boolean>()

fun integer() = Delegate<Entity, Int>()

fun long() = Delegate<Entity, Long>()
