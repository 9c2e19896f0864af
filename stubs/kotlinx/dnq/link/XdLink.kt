// Stand-in for Xodus-DNQ's link delegates: links kept by the in-memory store (kotlinx.dnq.store.XdStore),
// which keeps both ends of a link in step, deletes children with their parent and applies CASCADE.
package kotlinx.dnq.link

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.store.XdPropKind
import kotlinx.dnq.store.XdPropMeta
import kotlinx.dnq.store.XdStore
import kotlinx.dnq.stored
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

enum class OnDeletePolicy { FAIL, CLEAR, CASCADE }

abstract class XdLink<R : XdEntity, T : XdEntity>(
    oppositeField: KProperty1<*, *>?,
    private val dbPropertyName: String?,
    internal val oppositeMulti: Boolean,
    private val kind: XdPropKind,
    private val required: Boolean,
    private val cascade: Boolean
) {
    /**
     * dbOppositePropertyName is ignored: the opposite end is stored under the opposite property's
     * name, whereas Xodus-DNQ uses dbOppositePropertyName when it is given.
     */
    internal val oppositeKey = oppositeField?.name
    internal lateinit var key: String

    internal fun register(thisRef: R?, property: KProperty<*>) {
        key = dbPropertyName ?: property.name
        if (thisRef != null) XdStore.register(thisRef.javaClass, XdPropMeta(property.name, key, kind, required, cascade = cascade))
    }
}

/** A link to at most one entity; [V] is `T` or `T?`. */
abstract class XdSingleLink<R : XdEntity, T : XdEntity, V : T?>(
    oppositeField: KProperty1<*, *>?, dbPropertyName: String?, oppositeMulti: Boolean,
    kind: XdPropKind, required: Boolean, cascade: Boolean
) : XdLink<R, T>(oppositeField, dbPropertyName, oppositeMulti, kind, required, cascade), ReadWriteProperty<R, V> {

    operator fun provideDelegate(thisRef: R?, property: KProperty<*>): XdSingleLink<R, T, V> = also { register(thisRef, property) }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): V =
        XdStore.targets(thisRef.stored, key).firstOrNull()?.let { XdStore.wrap(it) } as V

    override fun setValue(thisRef: R, property: KProperty<*>, value: V) =
        XdStore.setSingle(thisRef.stored, key, value?.stored, oppositeKey, oppositeMulti)
}

abstract class XdMultiLink<R : XdEntity, T : XdEntity>(
    oppositeField: KProperty1<*, *>?, dbPropertyName: String?, oppositeMulti: Boolean, kind: XdPropKind, cascade: Boolean
) : XdLink<R, T>(oppositeField, dbPropertyName, oppositeMulti, kind, false, cascade), ReadOnlyProperty<R, XdMutableQuery<T>> {

    operator fun provideDelegate(thisRef: R?, property: KProperty<*>): XdMultiLink<R, T> = also { register(thisRef, property) }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> {
        val entity = thisRef.stored
        return XdMutableQuery(
            { XdStore.targets(entity, key).asSequence().map { XdStore.wrap(it) as T } },
            { XdStore.add(entity, key, it.stored, oppositeKey, oppositeMulti) },
            { XdStore.remove(entity, key, it.stored, oppositeKey) })
    }
}

/**
 * Merges both policies into one cascade flag: FAIL and CLEAR are not told apart, and CASCADE on
 * either end applies whichever end is deleted. Xodus-DNQ applies onDelete and onTargetDelete to
 * their own ends and refuses a deletion under FAIL.
 */
private fun cascades(onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy) =
    onDelete == OnDeletePolicy.CASCADE || onTargetDelete == OnDeletePolicy.CASCADE

class XdManyToOneRequiredLink<R : XdEntity, T : XdEntity>(
    @Suppress("UNUSED_PARAMETER") entityType: XdEntityType<T>?, oppositeField: KProperty1<T, *>?,
    dbPropertyName: String?, @Suppress("UNUSED_PARAMETER") dbOppositePropertyName: String?,
    onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy
) : XdSingleLink<R, T, T>(oppositeField, dbPropertyName, true, XdPropKind.LINK, true, cascades(onDelete, onTargetDelete))

class XdManyToOneOptionalLink<R : XdEntity, T : XdEntity>(
    @Suppress("UNUSED_PARAMETER") entityType: XdEntityType<T>?, oppositeField: KProperty1<T, *>?,
    dbPropertyName: String?, @Suppress("UNUSED_PARAMETER") dbOppositePropertyName: String?,
    onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy
) : XdSingleLink<R, T, T?>(oppositeField, dbPropertyName, true, XdPropKind.LINK, false, cascades(onDelete, onTargetDelete))

class XdOneToOneOptionalLink<R : XdEntity, T : XdEntity>(
    @Suppress("UNUSED_PARAMETER") entityType: XdEntityType<T>?, oppositeField: KProperty1<T, *>?,
    dbPropertyName: String?, @Suppress("UNUSED_PARAMETER") dbOppositePropertyName: String?,
    onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy
) : XdSingleLink<R, T, T?>(oppositeField, dbPropertyName, false, XdPropKind.LINK, false, cascades(onDelete, onTargetDelete))

class XdToManyLink<R : XdEntity, T : XdEntity>(
    @Suppress("UNUSED_PARAMETER") entityType: XdEntityType<T>?, oppositeField: KProperty1<T, *>?,
    dbPropertyName: String?, @Suppress("UNUSED_PARAMETER") dbOppositePropertyName: String?,
    onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy
) : XdMultiLink<R, T>(oppositeField, dbPropertyName, false, XdPropKind.LINK, cascades(onDelete, onTargetDelete))

/** The parent end of a child in a parent's children. */
class XdManyChildrenToParentLink<R : XdEntity, T : XdEntity>(
    @Suppress("UNUSED_PARAMETER") entityType: XdEntityType<T>?, oppositeField: KProperty1<T, XdMutableQuery<R>>,
    dbPropertyName: String?, @Suppress("UNUSED_PARAMETER") dbOppositePropertyName: String?
) : XdSingleLink<R, T, T>(oppositeField, dbPropertyName, true, XdPropKind.PARENT, true, true)

/** The parent end of a parent's only child. */
class XdOneChildToParentLink<R : XdEntity, T : XdEntity>(
    @Suppress("UNUSED_PARAMETER") entityType: XdEntityType<T>?, oppositeField: KProperty1<T, R?>,
    dbPropertyName: String?, @Suppress("UNUSED_PARAMETER") dbOppositePropertyName: String?
) : XdSingleLink<R, T, T>(oppositeField, dbPropertyName, false, XdPropKind.PARENT, true, true)

/** A parent's only, required child: a replaced child is deleted. */
class XdParentToOneRequiredChildLink<R : XdEntity, T : XdEntity>(
    @Suppress("UNUSED_PARAMETER") entityType: XdEntityType<T>?, oppositeField: KProperty1<T, R?>,
    dbPropertyName: String?, @Suppress("UNUSED_PARAMETER") dbOppositePropertyName: String?
) : XdSingleLink<R, T, T>(oppositeField, dbPropertyName, false, XdPropKind.CHILD, true, false) {

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val old = XdStore.targets(thisRef.stored, key).firstOrNull()
        super.setValue(thisRef, property, value)
        if (old != null && old != value.stored) XdStore.wrap(old).delete()
    }
}

/**
 * required is ignored, so no lower bound on the children is checked here, unlike Xodus-DNQ, which
 * checks a required children link at flush.
 */
class XdParentToManyChildrenLink<R : XdEntity, T : XdEntity>(
    @Suppress("UNUSED_PARAMETER") entityType: XdEntityType<T>?, oppositeField: KProperty1<T, R?>,
    dbPropertyName: String?, @Suppress("UNUSED_PARAMETER") dbOppositePropertyName: String?,
    @Suppress("UNUSED_PARAMETER") required: Boolean
) : XdMultiLink<R, T>(oppositeField, dbPropertyName, false, XdPropKind.CHILD, false)
