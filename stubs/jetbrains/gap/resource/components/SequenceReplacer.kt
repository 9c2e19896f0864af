// Stand-in for GAP's sequence-replacing resource component: PUT of a list of views.
package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity

interface SequenceReplacer<T> {
    fun doSet(newValue: List<T>): Sequence<T>

    fun assertReplaceAccess()

    /** Replaces the views of the resource with [newValue]; answers them as they are now. */
    fun put(newValue: List<Entity>?): List<Entity> {
        assertReplaceAccess()
        @Suppress("UNCHECKED_CAST")
        return doSet(newValue.orEmpty() as List<T>).toList() as List<Entity>
    }
}
