/*
 * Gives each new project the localized default email delimiter and checks delimiter updates before
 * constraints run. An update fails with a user constraint error in two cases: it turns the
 * delimiter on for a project that doesn't support it, or it changes the delimiter text to more
 * than 65 characters.
 */
package jetbrains.youtrack.mailbox.persistence.listeners

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.youtrack.api.notifications.emailDelimiter
import jetbrains.youtrack.api.notifications.supportsEmailDelimiter
import jetbrains.youtrack.api.notifications.useEmailDelimiter
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.mailbox.Localization
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component
class InitProjectEmailDelimiterListener : SelfRegisteredXdListener<XdProject>() {
    override fun addedSync(added: XdProject) {
        added.emailDelimiter = Localization.defaultEmailDelimiter()
    }

    override fun updatedSyncBeforeConstraints(old: XdProject, current: XdProject) {
        // Only the off-to-on change is checked, so a project already using the delimiter keeps it
        // even if support is later cleared.
        if (!old.useEmailDelimiter && current.useEmailDelimiter && !current.supportsEmailDelimiter) {
            throw ConstraintsValidationException(
                    UserConstraintValidationException(Localization.cantEnableDelimiter(), current.entity))
        }
        // A null delimiter counts as length 0; 65 characters pass and 66 throw.
        if ((old.hasChanges(XdProject::emailDelimiter) && (current.emailDelimiter?.length ?: 0) > 65)) {
            throw ConstraintsValidationException(
                    UserConstraintValidationException(Localization.delimiterCantExceed65Chars(), current.entity))
        }

    }
}
