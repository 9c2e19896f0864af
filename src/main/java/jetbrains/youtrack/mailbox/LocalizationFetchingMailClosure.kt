/*
 * Supplies, as a no-argument function object, a localization object for the key
 * "mailbox.fetching".
 */
package jetbrains.youtrack.mailbox

import jetbrains.youtrack.core.l10n.LocalizationObject

internal object LocalizationFetchingMailClosure: () -> LocalizationObject {
    override fun invoke(): LocalizationObject {
        return LocalizationObject("mailbox.fetching")
    }
}
