// Stand-in for YouTrack's REST access checks and its Hub API (no Hub here: searches find nothing).
package jetbrains.charisma.persistent.security

import jetbrains.jetpass.client.accounts.RingClient
import javax.ws.rs.ForbiddenException

fun assertAccess(accessible: Boolean) {
    if (!accessible) throw ForbiddenException()
}

object ringApi {
    val ringClient = RingClient()
}
