// Stand-in for Xodus-DNQ's property constraints, checked by the in-memory store at flush (kotlinx.dnq.store.XdStore).
package kotlinx.dnq.simple

import kotlinx.dnq.XdEntity

class PropertyConstraintBuilder<R : XdEntity, T> {
    internal val conditions = ArrayList<R.() -> Boolean>()
}

/** The property must have a value whenever [predicate] holds for its entity. */
fun <R : XdEntity, T> PropertyConstraintBuilder<R, T>.requireIf(predicate: R.() -> Boolean) {
    conditions.add(predicate)
}
