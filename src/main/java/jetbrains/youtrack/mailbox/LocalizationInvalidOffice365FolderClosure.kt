/*
 * Supplies, as a no-argument function object, a localization object for the key
 * "Mailbox.Invalid_office365_folder".
 */
package jetbrains.youtrack.mailbox

import jetbrains.youtrack.core.l10n.LocalizationObject

internal object LocalizationInvalidOffice365FolderClosure: () -> LocalizationObject {
    override fun invoke(): LocalizationObject {
        return LocalizationObject("Mailbox.Invalid_office365_folder")
    }
}
