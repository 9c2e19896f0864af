/*
 * Registers the mailbox data migrations as a Spring component by filling the inherited
 * refactorings list with one instance of each of five migration classes.
 */
package jetbrains.youtrack.mailbox.refactoring

import jetbrains.youtrack.refactoring.RefactoringList
import org.springframework.stereotype.Component

@Component
class MailboxRefactoringList : RefactoringList() {
    init {
        refactorings = listOf(
                RefactoringAddMailboxLinkToMessages(),
                RefactoringExtractSubjectFromSeenMessages(),
                RefactoringTransformRelatedIdsToSet(),
                RefactoringAdjustDefaultFetchInterval(),
                RefactoringMigrateMailRulesToFilters()
        )
    }
}
