// Stand-in for YouTrack core's localisation: texts by key from the bundle jetbrains/youtrack/mailbox/messages.properties
// (java.text.MessageFormat for parameters); a missing key stands for itself.
package jetbrains.youtrack.core.l10n

import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

interface Localization {
    val defaultMessage: String
    val localizedMessage: String
}

open class LocalizationObject(val key: String, vararg val params: Any?) : Localization {
    override val defaultMessage: String get() = localizer.inLocale(key, Locale.ROOT, *params)

    override val localizedMessage: String get() = localizer.localizedMsg(key, *params)

    override fun toString() = localizedMessage
}

class Localizer(private val bundle: String) {
    /**
     * This stub always gives English, whatever the user; YouTrack itself picks each user's chosen
     * interface language.
     */
    val locale: Locale get() = Locale.ENGLISH

    fun localizedMsg(key: String, vararg params: Any?): String = inLocale(key, locale, *params)

    fun inLocale(key: String, locale: Locale, vararg params: Any?): String = try {
        val text = ResourceBundle.getBundle(bundle, locale).getString(key)
        MessageFormat(text, locale).format(params.map { it?.toString() }.toTypedArray())
    } catch (e: MissingResourceException) {
        key
    }
}

val localizer = Localizer("jetbrains.youtrack.mailbox.messages")
