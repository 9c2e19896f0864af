// Stand-in for YouTrack's user-action job container bean and its Quartz thread executor (a daemon thread pool).
package jetbrains.charisma.persistent

import org.springframework.stereotype.Component
import java.util.concurrent.Executor
import java.util.concurrent.Executors

@Component("userActionJobContainer")
class UserActionJobContainer

val quartzThreadExecutor: Executor = Executors.newCachedThreadPool { Thread(it, "quartz").apply { isDaemon = true } }
