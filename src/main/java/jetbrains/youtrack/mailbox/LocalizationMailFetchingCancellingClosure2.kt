package jetbrains.youtrack.mailbox

import jetbrains.youtrack.core.l10n.LocalizationObject

internal object LocalizationMailFetchingCancellingClosure2: () -> LocalizationObject {
    override fun invoke(): LocalizationObject {
        return LocalizationObject("mailbox.canceling")
    }
}
