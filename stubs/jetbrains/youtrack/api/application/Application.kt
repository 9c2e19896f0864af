// Stand-in for YouTrack's application lifecycle API: listeners started and stopped with the server, its state, rule engine switch.
package jetbrains.youtrack.api.application

interface AppLifecycleListener {
    fun start()

    fun stop() {}
}

open class AppLifecycleListenerAdapter : AppLifecycleListener {
    override fun start() {}
}

/** In the order the server goes through them. */
enum class ApplicationState { STARTING, RUNNING, SHUTTING_DOWN }

/** Set while workflow rules must not run (there is no workflow engine here: nothing reads it but callers of [runWith]). */
val ruleEngineDisabled: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

fun <T> runWith(flag: ThreadLocal<Boolean>, block: () -> T): T {
    val old = flag.get()
    flag.set(true)
    try {
        return block()
    } finally {
        flag.set(old)
    }
}
