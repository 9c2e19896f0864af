/*
 * Returns the base URL from the notification config, which may be null, when run with a store
 * session.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.exodus.database.TransientStoreSession

internal object XdMailboxRuleIsFromThisServerClosure : Function1<TransientStoreSession, String?> {

    override operator fun invoke(it: TransientStoreSession): String? = xdNotificationsConfig.baseUrl
}
