/*
 * Turns each seen message's old space-separated relatedIds text into linked ids through
 * addLinkedIds, in batches, then marks the migration applied.
 */
package jetbrains.youtrack.mailbox.refactoring

import jetbrains.youtrack.mailbox.persistence.XdSeenMessage
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches

class RefactoringTransformRelatedIdsToSet : XdRefactoring(){
    override fun apply() {
        XdSeenMessage.all().processInBatches {
            // For example, "a  b " splits into a, "", b, "" and dropping blanks leaves [a, b]; a
            // missing property gives an empty list.
            val ids = it.entity.getProperty("relatedIds")?.toString().orEmpty().split(" ").filterNot(String::isBlank)
            it.addLinkedIds(ids)
        }
        markApplied()
    }
}
