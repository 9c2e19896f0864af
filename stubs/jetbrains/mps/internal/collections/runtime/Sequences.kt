// Stand-in for the MPS collections runtime: list and sequence wrappers used by the plug-in's Java code.
package jetbrains.mps.internal.collections.runtime

class ListSequence<T>(private val list: MutableList<T>) : MutableList<T> by list {
    companion object {
        @JvmStatic
        fun <T> fromList(list: MutableList<T>) = ListSequence(list)
    }

    fun addElement(element: T): T = element.also { list.add(it) }

    fun isNotEmpty() = list.isNotEmpty()

    fun removeLastElement(): T = list.removeAt(list.size - 1)
}

class Sequence<T>(private val items: Iterable<T>) : Iterable<T> by items {
    companion object {
        @JvmStatic
        fun <T> fromIterable(items: Iterable<T>) = Sequence(items)
    }

    fun concat(other: Iterable<T>) = Sequence(items + other)
}
