/*
 * Supplies, as a no-argument function object, a localization object for the key
 * "Mailbox.Office365_error".
 */
package jetbrains.youtrack.mailbox

import jetbrains.youtrack.core.l10n.LocalizationObject

internal object LocalizationErrorOffice365Closure: () -> LocalizationObject {
    override fun invoke(): LocalizationObject {
        return LocalizationObject("Mailbox.Office365_error")
    }
}
