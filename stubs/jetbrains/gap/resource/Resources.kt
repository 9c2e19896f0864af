// Stand-in for GAP's REST entities: the base of the JSON views and the helpers their updateFrom copies fields with.
package jetbrains.gap.resource

import javax.ws.rs.BadRequestException
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/** A JSON view. One read from a request body is "parsed": its fields hold the values the JSON gave. */
abstract class Entity {
    internal var gapParsed = false
    internal val gapFields = LinkedHashMap<String, Any?>()

    /** Whether a parsed view got a value for [property] (a view over stored data provides all). */
    fun provides(property: KProperty<*>) = !gapParsed || property.name in gapFields

    open fun updateFrom(that: Entity) {}

    open fun isAccessible(): Boolean = true

    open fun canAccess(): Boolean = isAccessible()

    open fun canUpdate(): Boolean = canAccess()

    /** Reads the field [name] (stored as [key]); a link or list is of views of [type]. */
    internal open fun readField(name: String, key: String, type: Class<*>?): Any? = gapFields[name]

    internal open fun writeField(name: String, key: String, value: Any?) {
        gapFields[name] = value
    }
}

/** A JAX-RS resource of GAP views; [entityClass] is the view that a request body of an abstract type is read as. */
interface Resource<T> {
    val entityClass: Class<*>? get() = null
}

/** Marks a second view over the same entity type: not the one that lists and links show. */
@Target(AnnotationTarget.CLASS)
annotation class SecondarySerializer

@Suppress("UNCHECKED_CAST")
internal fun Entity.valueOf(property: KProperty1<*, *>): Any? =
    if (gapParsed) gapFields[property.name] else (property as KProperty1<Any?, Any?>).get(this)

@Suppress("UNCHECKED_CAST")
internal fun Entity.set(property: KProperty1<*, *>, value: Any?) = when {
    value == null && !property.returnType.isMarkedNullable -> throw BadRequestException("${property.name} is required")
    property is KMutableProperty1<*, *> -> (property as KMutableProperty1<Any?, Any?>).set(this, value)
    else -> writeField(property.name, gapKey(javaClass, property.name), value)
}

/** Copies [property] from [that] if it gives one. */
fun <T : Entity> T.apply(that: Entity, property: KProperty1<*, *>) {
    if (that.provides(property)) set(property, that.valueOf(property))
}

/** Sets [property] to what [value] makes of [that], if [that] gives the property. */
@Suppress("UNCHECKED_CAST")
fun <T : Entity> T.apply(that: Entity, property: KProperty1<*, *>, value: (T) -> Any?) {
    if (that.provides(property)) set(property, value(that as T))
}

/** Makes the collection [property] hold what [value] makes of [that], if [that] gives the property. */
fun <T : Entity> T.applyCollection(that: Entity, property: KProperty1<*, *>, value: (T) -> Collection<*>) =
    apply(that, property, value)

/** Updates the view in [property] from the one [that] gives. */
fun <T : Entity> T.update(that: Entity, property: KProperty1<*, *>) {
    if (that.provides(property)) {
        @Suppress("UNCHECKED_CAST")
        ((property as KProperty1<Any?, Any?>).get(this) as Entity).updateFrom(that.valueOf(property) as Entity)
    }
}

internal fun gapKey(type: Class<*>, name: String) = jetbrains.gap.resource.metadata.fieldMeta(type, name)?.key ?: name
