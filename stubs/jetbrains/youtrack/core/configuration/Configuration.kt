// Stand-in for YouTrack core's configuration: int settings from JVM system properties; the server's maintenance (dumb) mode.
package jetbrains.youtrack.core.configuration

object IntParameter {
    fun fromConfig(name: String, default: Int): Int = Integer.getInteger(name, default)
}

class CentralManager {
    /** The server is never in maintenance mode here. */
    val isAppDumbMode: Boolean get() = false
}

val centralManager = CentralManager()
