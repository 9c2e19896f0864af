// Stand-in for YouTrack's pluggable REST resources: entity resources whose `{id}/<path>` sub-resources plug-ins add
// as PluginResource beans.
package jetbrains.charisma.plugin

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntityType
import java.lang.reflect.ParameterizedType

/** A sub-resource `<path>` that a plug-in adds to the views of type [T]. */
interface PluginResource<T> {
    val path: String

    fun invoke(item: T): Any
}

open class PluggableResource<T : DatabaseEntity>(store: XodusDatabase, xdType: XdEntityType<*>) : XodusRootEntitySequenceResource(store, xdType) {
    @Suppress("UNCHECKED_CAST")
    override fun subresource(item: DatabaseEntity, field: String): Any? =
        ServiceLocator.context.getBeansOfType(PluginResource::class.java).values
            .firstOrNull { it.path == field && itemType(it).isInstance(item) }
            ?.let { (it as PluginResource<Any>).invoke(item) } ?: super.subresource(item, field)

    private fun itemType(plugin: PluginResource<*>) = generateSequence<Class<*>>(plugin.javaClass) { it.superclass }
        .flatMap { it.genericInterfaces.asSequence() }.filterIsInstance<ParameterizedType>()
        .first { it.rawType == PluginResource::class.java }.actualTypeArguments[0] as Class<*>
}
