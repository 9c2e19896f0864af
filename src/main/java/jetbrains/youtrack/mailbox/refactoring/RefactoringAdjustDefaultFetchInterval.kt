/*
 * Switches the global mail fetch schedule to every two minutes when no mailbox has a cloudDefault
 * flag other than true, then marks the migration applied.
 */
package jetbrains.youtrack.mailbox.refactoring

import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.persistence.XdMailboxSettings
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty

class RefactoringAdjustDefaultFetchInterval : XdRefactoring(){
    override fun apply() {
        // ne(cloudDefault, true) also matches mailboxes where the flag is unset, so those block
        // the change; with no mailboxes at all the query is empty and the schedule still changes.
        if (XdMailbox.all().filter { ne(it.cloudDefault, true) }.isEmpty())
            XdMailboxSettings.get().cronExpression = "0 0/2 * * * ?"
        markApplied()
    }
}
