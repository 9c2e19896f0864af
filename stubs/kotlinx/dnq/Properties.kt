// Stand-in for Xodus-DNQ's simple property delegates: values kept by the in-memory store (kotlinx.dnq.store.XdStore).
package kotlinx.dnq

import kotlinx.dnq.simple.PropertyConstraintBuilder
import kotlinx.dnq.store.XdPropKind
import kotlinx.dnq.store.XdPropMeta
import kotlinx.dnq.store.XdStore
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class XdProperty<R : XdEntity, T>(
    private val dbName: String?,
    private val default: T,
    private val required: Boolean = false,
    private val constraints: (PropertyConstraintBuilder<R, T>.() -> Unit)? = null
) : ReadWriteProperty<R, T> {
    internal lateinit var key: String

    operator fun provideDelegate(thisRef: R?, property: KProperty<*>): XdProperty<R, T> {
        key = dbName ?: property.name
        if (thisRef != null) {
            @Suppress("UNCHECKED_CAST")
            val conditions = PropertyConstraintBuilder<R, T>().apply { constraints?.invoke(this) }.conditions
                .map { condition -> { entity: XdEntity -> (entity as R).condition() } }
            XdStore.register(thisRef.javaClass, XdPropMeta(property.name, key, XdPropKind.SIMPLE, required, conditions))
        }
        return this
    }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T = (XdStore.get(thisRef.stored, key) ?: default) as T

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = XdStore.set(thisRef.stored, key, value)
}

fun <R : XdEntity> xdStringProp(dbName: String? = null, constraints: (PropertyConstraintBuilder<R, String?>.() -> Unit)? = null) =
    XdProperty<R, String?>(dbName, null, constraints = constraints)

/**
 * Reading this property before it is set gives an empty string in this stub, where Xodus-DNQ
 * throws RequiredPropertyUndefinedException.
 */
fun <R : XdEntity> xdRequiredStringProp(dbName: String? = null) = XdProperty<R, String>(dbName, "", required = true)

fun <R : XdEntity> xdBlobStringProp(dbName: String? = null) = XdProperty<R, String?>(dbName, null)

fun <R : XdEntity> xdBooleanProp(dbName: String? = null) = XdProperty<R, Boolean>(dbName, false)

fun <R : XdEntity> xdIntProp(dbName: String? = null) = XdProperty<R, Int>(dbName, 0)

fun <R : XdEntity> xdLongProp(dbName: String? = null) = XdProperty<R, Long>(dbName, 0L)

/** A set of values kept as one property; changes to the returned set are written back. */
fun <R : XdEntity, T> xdMutableSetProp(dbName: String? = null) = object : ReadOnlyProperty<R, MutableSet<T>> {
    override fun getValue(thisRef: R, property: KProperty<*>): MutableSet<T> = object : AbstractMutableSet<T>() {
        private val key = dbName ?: property.name

        @Suppress("UNCHECKED_CAST")
        private val values get() = XdStore.get(thisRef.stored, key) as Set<T>? ?: emptySet()

        override val size get() = values.size

        override fun add(element: T) = (element !in values).also { if (it) XdStore.set(thisRef.stored, key, values + element) }

        override fun iterator(): MutableIterator<T> = object : MutableIterator<T> {
            private val all = values.toList().iterator()
            private var last: T? = null
            override fun hasNext() = all.hasNext()
            override fun next() = all.next().also { last = it }
            override fun remove() = XdStore.set(thisRef.stored, key, values - last)
        }
    }
}
