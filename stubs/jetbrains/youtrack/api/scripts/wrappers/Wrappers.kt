// Stand-in for YouTrack's workflow scripting API: resolvers of entity properties for scripts (there is no script engine here).
package jetbrains.youtrack.api.scripts.wrappers

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.core.persistent.issue.XdProject

interface IterableWrapperFactory

interface PropertyValueResolver {
    fun get(entity: Entity): Any?

    fun has(entity: Entity): Boolean

    fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean

    fun set(entity: Entity, value: Any?)
}

interface SpecificPropertyValueResolverFactory {
    val propertyName: String

    val typeName: String

    fun create(iterableWrapperFactory: IterableWrapperFactory, project: XdProject?, entityMetaData: EntityMetaData,
               propertyName: String): PropertyValueResolver
}
