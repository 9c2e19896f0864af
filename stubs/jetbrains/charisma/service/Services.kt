// Stand-in for YouTrack's user services: the root user, user profiles and unique names.
package jetbrains.charisma.service

import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdProperty
import org.joda.time.DateTimeZone

object UniqueNameUtil {
    /** [name] if [isFree] accepts it, else [name] with [suffix], then with a number added. */
    fun generateUniqueName(name: String, suffix: String, isFree: (String) -> Boolean): String =
        sequenceOf(name, name + suffix).plus(generateSequence(2) { it + 1 }.map { "$name$suffix$it" }).first(isFree)
}

class UserService {
    /** The administrator `root` that the start creates. */
    val root: XdUser get() = XdUser.findUser("root") ?: error("No root user")
}

val userService = UserService()

class NotificationsProfile(val isMailboxNotificationsEnabled: Boolean)

/** The user's notification profile: whether he gets the mail integration's confirmations (yes unless turned off). */
var XdUser.mailboxNotificationsEnabled: Boolean by XdProperty(null, true)

class GeneralUserProfile(val timeZone: DateTimeZone)

class UserProfileService {
    fun getNotificationsProfile(user: XdUser) = NotificationsProfile(isMailboxNotificationsEnabled = user.mailboxNotificationsEnabled)

    fun getGeneralUserProfile(user: XdUser) = GeneralUserProfile(DateTimeZone.getDefault())
}

val userProfileService = UserProfileService()
