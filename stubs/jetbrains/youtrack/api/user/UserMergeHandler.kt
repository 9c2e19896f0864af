// Stand-in for YouTrack's user-merge extension point: the start's user merge runs every such bean, by priority.
package jetbrains.youtrack.api.user

import jetbrains.youtrack.core.persistent.user.XdUser

interface UserMergeHandler {
    val priority: Int

    fun userMerged(from: XdUser, into: XdUser)

    fun userDeleted(deleted: XdUser, successor: XdUser)
}
