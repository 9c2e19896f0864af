/*
 * Resolves a rule's maintainer with find; a rule without a maintainer throws at the !! instead of
 * returning null.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.gaprest.db.util.find

internal object MailRuleMaintainerValueClosure : (MailRule) -> User? {
    override fun invoke(copyFrom: MailRule): User? {
        return copyFrom.maintainer!!.find() as User?
    }
}
