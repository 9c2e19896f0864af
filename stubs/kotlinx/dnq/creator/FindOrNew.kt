// Stand-in for Xodus-DNQ's findOrNew, over the in-memory store (kotlinx.dnq.store.XdStore).
package kotlinx.dnq.creator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.store.StoredEntity

/** The entity of this type that has every value [init] sets, else a new one made by [init]. */
fun <T : XdEntity> XdEntityType<T>.findOrNew(init: T.() -> Unit): T {
    val made = new(init)
    val values = made.entity as StoredEntity
    val found = all().asSequence().firstOrNull { other ->
        val stored = other.entity as StoredEntity
        other != made && synchronized(kotlinx.dnq.store.XdStore) {
            values.props.all { (key, value) -> stored.props[key] == value } &&
                values.links.all { (key, targets) -> stored.links[key] == targets }
        }
    } ?: return made
    made.delete()
    return found
}
