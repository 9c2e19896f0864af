// Stand-in for YouTrack's localisation API: localized texts by key (see jetbrains.youtrack.core.l10n), translators, command holders.
package jetbrains.youtrack.api.l10n

import kotlinx.dnq.XdEntity
import java.util.Locale
import kotlin.properties.ReadOnlyProperty

val localizer get() = jetbrains.youtrack.core.l10n.localizer

/** A property whose value gives the key's text. */
fun localize0(key: String) = ReadOnlyProperty<Any?, () -> String> { _, _ -> { localizer.localizedMsg(key) } }

/** A property whose value gives the key's text with one parameter. */
fun localize1(key: String) = ReadOnlyProperty<Any?, (Any?) -> String> { _, _ -> { param -> localizer.localizedMsg(key, param) } }

interface ITranslator {
    val ordinal: Int

    /** Changes the stored texts that are in [fromLocale] to [toLocale]. */
    fun toLocale(fromLocale: Locale, toLocale: Locale)
}

abstract class BaseTranslator {
    fun getInLocale(key: String, locale: Locale): String = localizer.inLocale(key, locale)
}

/** Entities of one kind ([name]) whose [properties] hold commands. */
class EntityWithQueries(val name: String, val entities: Sequence<XdEntity>, val properties: List<String>)

interface EntityWithCommandProvider {
    fun getEntitiesWithCommands(): Sequence<EntityWithQueries>
}
