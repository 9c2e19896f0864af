// Stand-in for GAP-REST's link field delegates: a field that shows the entity (or entities) a stored link holds
// as views of the given class.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.Delegate
import kotlin.reflect.KProperty1

/** A link to one entity, shown as a [type] view. */
fun <T> directed(type: Class<T>) = Delegate<Entity, T?>(type)

/** A link to one enum value, shown as a [type] view. */
fun <T> directed_enum(type: Class<T>) = Delegate<Entity, T?>(type)

/** The children link whose children are [type] views; [opposite] is their parent field. */
@Suppress("UNUSED_PARAMETER")
fun <T> child_many(type: Class<T>, opposite: KProperty1<T, *>) = Delegate<Entity, Collection<T>>(type)

/** The parent link of a child, shown as a [type] view; [children] is the parent's field of its children. */
@Suppress("UNUSED_PARAMETER")
fun <P> parent_many_wrapper(type: Class<P>, children: KProperty1<P, *>) = Delegate<Entity, P>(type)
