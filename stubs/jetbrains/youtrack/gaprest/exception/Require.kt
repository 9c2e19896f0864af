// Stand-in for GAP-REST's request checks.
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.Entity
import javax.ws.rs.BadRequestException
import kotlin.reflect.KProperty1

/** Fails the request with 400 unless the view's [property] is set. */
@Suppress("UNCHECKED_CAST")
fun <T : Entity> T.require(property: KProperty1<*, *>) {
    if ((property as KProperty1<Any?, Any?>).get(this) == null) throw BadRequestException("${property.name} is required")
}
