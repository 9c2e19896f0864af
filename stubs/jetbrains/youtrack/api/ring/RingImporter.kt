// Stand-in for YouTrack's Hub (Ring) user importer (bean `ringImporter`): Hub is not here, a user stays as it is.
package jetbrains.youtrack.api.ring

import jetbrains.youtrack.core.persistent.user.XdUser
import org.springframework.stereotype.Component

@Component("ringImporter")
class RingImporter {
    fun importUser(user: XdUser): XdUser = user
}
