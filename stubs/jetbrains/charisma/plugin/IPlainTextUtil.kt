// Stand-in for YouTrack's HTML-to-plain-text utility; the bean `plainTextUtil` is in jetbrains.youtrack.notifications.sending.
package jetbrains.charisma.plugin

interface IPlainTextUtil {
    fun toPlainText(html: String): String
}
