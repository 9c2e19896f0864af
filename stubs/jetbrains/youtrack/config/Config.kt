// Stand-in for YouTrack's server configuration: the application state (set by the start) and the Hub (Ring) connection,
// which is not here.
package jetbrains.youtrack.config

import jetbrains.youtrack.api.application.ApplicationState
import java.util.concurrent.atomic.AtomicReference

val applicationStateHolder = AtomicReference(ApplicationState.STARTING)

class RingConfig {
    val isEnabled: Boolean get() = false
    /** Hub read only: no users can be made (a test may set it). */
    var isReadOnly: Boolean = false
    val isBroken: Boolean get() = false
}

val ringConfig = RingConfig()
