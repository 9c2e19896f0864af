/*
 * Function that deletes whatever seen message it is called with.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlin.jvm.internal.Lambda

internal object XdMailboxDeleteClosure : Lambda<Unit>(1), Function1<XdSeenMessage, Unit> {
    override fun invoke(it: XdSeenMessage) {
        it.delete()
    }
}
