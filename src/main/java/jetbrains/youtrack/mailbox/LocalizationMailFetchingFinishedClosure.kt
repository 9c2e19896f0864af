/*
 * Supplies, as a no-argument function object, a localization object for the key
 * "Mailbox.Finished_mail_fetching".
 */
package jetbrains.youtrack.mailbox

import jetbrains.youtrack.core.l10n.LocalizationObject

internal object LocalizationMailFetchingFinishedClosure: () -> LocalizationObject {
    override fun invoke(): LocalizationObject {
        return LocalizationObject("Mailbox.Finished_mail_fetching")
    }
}
