/*
 * Serves mailbox rule entities as a REST collection under the admin mailbox-integrations path,
 * storing them through the gap store and checking separate admin permissions of the logged-in user
 * for reads and for updates.
 */
package jetbrains.youtrack.mailbox.rest

import javax.ws.rs.Path

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule

import org.springframework.stereotype.Component

@Component
@Path("admin/integrations/mailbox/rules")
open class MailRulesResource : XodusRootEntitySequenceResource(gapStoreProvider, XdMailboxRule) {
    /**
     * Each check tests only its own permission, so a user holding ADMIN_UPDATE_APP but not
     * ADMIN_READ_APP still fails this read check.
     */
    override fun assertAccess() {
        assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
    }

    /**
     * Changes need ADMIN_UPDATE_APP, so read permission alone never allows edits.
     */
    override fun assertUpdateAccess() {
        assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))
    }
}
