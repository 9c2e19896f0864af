/*
 * Points every seen message of each mailbox back to that mailbox, in batches, and copies its raw
 * stored "recieveDate" property into the typed date field before recording the migration as
 * applied.
 */
package jetbrains.youtrack.mailbox.refactoring

import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import kotlinx.dnq.query.toList

class RefactoringAddMailboxLinkToMessages : XdRefactoring(){
    override fun apply() {
        XdMailbox.all().toList().forEach { mailbox ->
            mailbox.seenMessages.processInBatches {
                it.mailbox = mailbox
                // The property is read straight off the entity, so a message without a Long value
                // there makes this cast throw.
                it.date = it.entity.getProperty("recieveDate") as Long
            }
        }
        markApplied()
    }
}
