// Stand-in for YouTrack's server configuration: the application state (set by the start) and the Hub (Ring) connection,
// which is not here.
package jetbrains.youtrack.config

import jetbrains.youtrack.api.application.ApplicationState
import java.util.concurrent.atomic.AtomicReference

val applicationStateHolder = AtomicReference(ApplicationState.STARTING)

class RingConfig {
    val isEnabled: Boolean get() = false
    /** Hub read only: no users can be made (JVM system property `jetbrains.youtrack.hub.readOnly`; a test may set it). */
    var isReadOnly: Boolean = java.lang.Boolean.getBoolean("jetbrains.youtrack.hub.readOnly")
    val isBroken: Boolean get() = false
}

val ringConfig = RingConfig()
