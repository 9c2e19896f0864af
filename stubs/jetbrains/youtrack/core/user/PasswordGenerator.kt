// Stand-in for YouTrack core's password generator: random passwords, kept on the user.
package jetbrains.youtrack.core.user

import jetbrains.youtrack.core.persistent.user.XdUser
import java.security.SecureRandom

object PasswordGenerator {
    private val random = SecureRandom()
    private const val CHARS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun generate(): String = String(CharArray(12) { CHARS[random.nextInt(CHARS.length)] })

    fun setFor(user: XdUser, password: String) {
        user.password = password
    }

    fun generateFor(user: XdUser): String = generate().also { setFor(user, it) }
}
