/*
 * Base entity for a mailbox rule's sender policy, whose subclasses map a sender's name and email
 * to a user.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdParent

abstract class XdFromPolicy(entity: Entity) : XdEntity(entity) {
    companion object: XdNaturalEntityType<XdFromPolicy>("FromPolicy", TransientStoreContainer)

    /**
     * Parent link to the owning rule's fromPolicy, so each policy is owned by one rule.
     */
    var mailMapping by xdParent(XdMailboxRule::fromPolicy)

    /**
     * The document may be null while email is not.
     */
    abstract fun resolveUser(document: XdProjectDocument?, name: String?, email: String): Pair<XdUser?, String?>
}
