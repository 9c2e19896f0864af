// Stand-in for GAP-REST's view utilities: enum views, finding the stored entity a parsed view names, links.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.charisma.persistent.isReadonly
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.valueOf
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.store.XdStore
import javax.ws.rs.BadRequestException
import javax.ws.rs.ServiceUnavailableException
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties

/** The view of an enum value: its `name`. */
abstract class EnumXdEntity : DatabaseEntity() {
    val name: String? by readOnlyDelegate { (xdEntity as XdEnumEntity).name }
}

/** The stored entity that a parsed view names: by `id`, else by the plain values it gives (an enum by `name`). */
fun DatabaseEntity.find(): DatabaseEntity {
    if (!gapParsed) return this
    val id = gapId
    val found = if (id != null) {
        XdStore.findById(id)?.let { XdStore.wrap(it) }?.takeIf { XodusDatabase.xdClassOf(javaClass).isInstance(it) }
            ?.let { XodusDatabase.wrap(javaClass, it.entity) }
    } else {
        val values = gapFields.filterValues { it is String || it is Number || it is Boolean }
        val properties = javaClass.kotlin.memberProperties.associateBy { it.name }
        XodusDatabase.xdTypeOf(javaClass).all().asSequence().map { XodusDatabase.wrap(javaClass, it.entity) }
            .firstOrNull { view -> values.isNotEmpty() && values.all { (name, value) -> properties[name]?.get(view) == value } }
    }
    return found ?: throw BadRequestException("${javaClass.simpleName} ${id ?: gapFields} not found")
}

/** The stored entity a parsed view names, updated from it; or a new one made from it. */
fun DatabaseEntity.findOrCreate(): DatabaseEntity = when {
    !gapParsed -> this
    gapId != null -> find().also { it.updateFrom(this) }
    else -> XodusDatabase.wrap(javaClass, XodusDatabase.xdTypeOf(javaClass).new().entity).also { it.updateFrom(this) }
}

/** Sets the link [property] to the stored entity that [that] names in it, if [that] gives it. */
fun <T : Entity> T.applyLink(that: Entity, property: KProperty1<*, *>) =
    apply(that, property) { (that.valueOf(property) as DatabaseEntity?)?.find() }

/** Fails the request while the application is read only. */
fun assertReadOnly() {
    if (isReadonly) throw ServiceUnavailableException("The application is read only")
}
