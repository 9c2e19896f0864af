// Stand-in for YouTrack's user-action job container bean.
package jetbrains.charisma.persistent

import org.springframework.stereotype.Component

@Component("userActionJobContainer")
class UserActionJobContainer
