// Stand-in for YouTrack core's helpers: security logging, hosted mode, reverting unflushed changes, thread-local properties.
package jetbrains.youtrack.core

import jetbrains.charisma.main.config.ConfigurationUtil
import kotlinx.dnq.store.XdStore
import mu.KLogging
import mu.KotlinLogging
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A companion's loggers: `logger` and `securityLogger` (the server's security log). */
open class KSecurityLogging : KLogging() {
    val securityLogger = KotlinLogging.logger("security")
}

fun isYoutrackHosted(): Boolean = ConfigurationUtil.isYoutrackHosted()

/** Undoes the changes of the thread's session made since its last flush. */
fun revert() {
    XdStore.session()?.revert()
}

/** A property with a value per thread, [initial] until set. */
@Suppress("UNCHECKED_CAST")
fun <T> threadLocal(initial: T = null as T): ReadWriteProperty<Any?, T> = object : ReadWriteProperty<Any?, T> {
    private val value = ThreadLocal.withInitial { initial }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = this.value.set(value)
}
