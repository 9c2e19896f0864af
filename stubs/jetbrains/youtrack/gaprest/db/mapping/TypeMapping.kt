// Stand-in for GAP-REST's type mapping: the views of an entity type's subtypes.
package jetbrains.youtrack.gaprest.db.mapping

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntityType

interface TypeMapping {
    fun wrap(it: Entity): DatabaseEntity

    fun getBaseEntityType(): XdEntityType<*>

    val baseType: Class<out DatabaseEntity>

    val allTypes: Collection<Class<out DatabaseEntity>>
}
