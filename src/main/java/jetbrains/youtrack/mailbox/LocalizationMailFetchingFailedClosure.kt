/*
 * Supplies, as a no-argument function object, a localization object for the key
 * "Mailbox.Failed_to_fetch".
 */
package jetbrains.youtrack.mailbox

import jetbrains.youtrack.core.l10n.LocalizationObject

internal object LocalizationMailFetchingFailedClosure: () -> LocalizationObject {
    override fun invoke(): LocalizationObject {
        return LocalizationObject("Mailbox.Failed_to_fetch")
    }
}
