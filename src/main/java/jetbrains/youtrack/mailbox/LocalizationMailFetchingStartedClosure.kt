/*
 * Supplies, as a no-argument function object, a localization object for the key
 * "Mailbox.Start_mail_fetching".
 */
package jetbrains.youtrack.mailbox

import jetbrains.youtrack.core.l10n.LocalizationObject

internal object LocalizationMailFetchingStartedClosure: () -> LocalizationObject {
    override fun invoke(): LocalizationObject {
        return LocalizationObject("Mailbox.Start_mail_fetching")
    }
}
