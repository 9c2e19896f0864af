// Stand-in for Xodus-DNQ's queries over the in-memory store (kotlinx.dnq.store.XdStore). A query is read anew
// each time it is iterated; a filter's clause is evaluated on each entity, so its conditions are plain values.
package kotlinx.dnq.query

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KProperty1

/**
 * Nothing here asks for an open transaction, because items() reads the store whenever it is
 * called, whereas Xodus-DNQ queries can only be iterated inside one.
 */
open class XdQuery<out T : XdEntity>(internal val items: () -> Sequence<T>) {
    val isEmpty: Boolean get() = items().none()
}

class XdMutableQuery<T : XdEntity>(
    items: () -> Sequence<T>,
    private val adder: (T) -> Unit,
    private val remover: (T) -> Unit
) : XdQuery<T>(items) {
    fun add(entity: T) = adder(entity)

    fun remove(entity: T) = remover(entity)
}

/** A condition on an entity. */
class XdSearchingNode(internal val test: (Any) -> Boolean) {
    infix fun and(other: XdSearchingNode) = XdSearchingNode { test(it) && other.test(it) }
}

infix fun XdSearchingNode.and(other: XdSearchingNode) = XdSearchingNode { test(it) && other.test(it) }

private fun node(value: Boolean) = XdSearchingNode { value }

/** The receiver of a filter's clause: its comparisons are evaluated on the entity at hand. */
object FilteringContext {
    infix fun <T> T?.eq(value: T?) = node(this == value)

    infix fun <T> T?.ne(value: T?) = node(this != value)

    @JvmName("eqBoth")
    fun <T> eq(value: T?, other: T?) = node(value == other)

    @JvmName("neBoth")
    fun <T> ne(value: T?, other: T?) = node(value != other)

    fun <T : Comparable<T>> gt(value: T?, other: T?) = node(value != null && other != null && value > other)

    fun <T : Comparable<T>> lt(value: T?, other: T?) = node(value != null && other != null && value < other)

    infix fun <T> T?.isIn(values: Iterable<T>) = node(this in values)
}

/** Compares a property of the entity, or a function of it such as the plug-in's closure objects, with [value]. */
@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, T> ((R) -> T).eq(value: T?) = XdSearchingNode { invoke(it as R) == value }

@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, T> KProperty1<R, T>.ne(value: T?) = XdSearchingNode { get(it as R) != value }

@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, T> KProperty1<R, Iterable<T>?>.contains(value: T) = XdSearchingNode { get(it as R)?.contains(value) == true }

fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> =
    XdQuery { items().filter { FilteringContext.clause(it).test(it) } }

fun <T : XdEntity> XdQuery<T>.query(node: XdSearchingNode): XdQuery<T> = XdQuery { items().filter { node.test(it) } }

fun <T : XdEntity> XdQuery<T>.exclude(entity: T): XdQuery<T> = XdQuery { items().filter { it != entity } }

fun <T : XdEntity> XdQuery<T>.reversed(): XdQuery<T> = XdQuery { items().toList().asReversed().asSequence() }

fun <T : XdEntity> XdQuery<T>.sortedBy(property: KProperty1<T, Comparable<*>?>, asc: Boolean = true): XdQuery<T> = XdQuery {
    @Suppress("UNCHECKED_CAST")
    val selector = { entity: T -> property.get(entity) as Comparable<Any>? }
    if (asc) items().sortedWith(compareBy(selector)) else items().sortedWith(compareByDescending(selector))
}

fun <T : XdEntity, S : XdEntity> XdQuery<T>.mapDistinct(mapping: (T) -> S?): XdQuery<S> =
    XdQuery { items().mapNotNull(mapping).distinct() }

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = items()

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = items().asIterable()

fun <T : XdEntity> XdQuery<T>.toList(): List<T> = items().toList()

fun <T : XdEntity> XdQuery<T>.first(): T = items().first()

fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = items().firstOrNull()

fun <T : XdEntity> XdQuery<T>.firstOrNull(node: XdSearchingNode): T? = query(node).firstOrNull()

fun <T : XdEntity> XdQuery<T>.lastOrNull(): T? = items().lastOrNull()

fun <T : XdEntity> XdQuery<T>.size(): Int = items().count()

fun <T : XdEntity> XdQuery<T>.isEmpty(): Boolean = items().none()

fun <T : XdEntity> XdQuery<T>.isNotEmpty(): Boolean = items().any()

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> = all().filter(clause)

fun <T : XdEntity> XdEntityType<T>.query(node: XdSearchingNode): XdQuery<T> = all().query(node)

fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQuery { emptySequence() }
