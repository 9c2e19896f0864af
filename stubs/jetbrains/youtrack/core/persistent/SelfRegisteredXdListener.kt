// Stand-in for YouTrack core's entity listener: registers itself with the in-memory store
// (kotlinx.dnq.store.XdStore), which calls it at flush for entities of its type.
package jetbrains.youtrack.core.persistent

import kotlinx.dnq.XdEntity
import kotlinx.dnq.store.XdStore
import java.lang.reflect.ParameterizedType

abstract class SelfRegisteredXdListener<T : XdEntity> {
    private val entityClass = generateSequence<Class<*>>(javaClass) { it.superclass }
        .map { it.genericSuperclass }.filterIsInstance<ParameterizedType>()
        .first { it.rawType == SelfRegisteredXdListener::class.java }.actualTypeArguments[0] as Class<*>

    init {
        XdStore.listeners.removeIf { it.javaClass == javaClass }
        XdStore.listeners.add(this)
    }

    fun accepts(entity: XdEntity) = entityClass.isInstance(entity)

    open fun addedSyncBeforeConstraints(added: T) {}

    open fun addedSync(added: T) {}

    open fun updatedSyncBeforeConstraints(old: T, current: T) {}

    open fun updatedSync(old: T, current: T) {}

    open fun removedSync(removed: T) {}
}
