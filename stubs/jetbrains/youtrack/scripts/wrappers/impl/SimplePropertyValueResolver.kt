// Stand-in for YouTrack's base resolver of one entity property for workflow scripts.
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver

abstract class SimplePropertyValueResolver(
    val iterableWrapperFactory: IterableWrapperFactory,
    val propertyName: String,
    val dbPropertyName: String,
    val typeName: String
) : PropertyValueResolver
