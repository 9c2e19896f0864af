/*
 * Exposes a read-only snapshot of a mailbox's fetch state over REST: the running and canceling
 * flags from mailboxLifecycle, the status text and error, the formatted last fetch start and
 * finish times, and the fetched message count. Each value is read from the wrapped XdMailbox
 * through readOnlyDelegate. updateFrom compares this stored state with an incoming MailboxStatus.
 * It starts a fetch or requests cancellation only on a change of state.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.api.dates.dateFormats
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.mailbox.fetch.mailboxLifecycle
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.service.getFetchedMessagesCount
import jetbrains.youtrack.mailbox.service.getStatus
import jetbrains.youtrack.mailbox.service.getStatusError
import jetbrains.youtrack.mailbox.service.mailboxFetchService

import kotlinx.dnq.toXd

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

@SecondarySerializer
open class MailboxStatus : DatabaseEntity() {

    private val xdEntityDelegate = entityDelegate(this)

    /**
     * The cast throws ClassCastException if the wrapped entity is not an XdMailbox.
     */
    override val xdEntity: XdMailbox
        get() = xdEntityDelegate.value as XdMailbox

    val isRunning: Boolean by readOnlyDelegate { mailboxLifecycle.isRunning(xdEntity) }

    val isCanceling: Boolean by readOnlyDelegate { mailboxLifecycle.isCanceling(xdEntity) }

    val status: String? by readOnlyDelegate { xdEntity.getStatus() }

    val statusError: String? by readOnlyDelegate { xdEntity.getStatusError() }

    /**
     * A zero timestamp means no fetch has been recorded, so a dash is shown instead of formatting
     * epoch zero.
     */
    val lastFetchFinish: String by readOnlyDelegate { if (xdEntity.lastFetchFinish == 0L) "—" else format(xdEntity.lastFetchFinish) }

    val lastFetchStart: String by readOnlyDelegate { if (xdEntity.lastFetchStart == 0L) "—" else format(xdEntity.lastFetchStart) }

    val lastFetchMessages: Int by readOnlyDelegate { xdEntity.getFetchedMessagesCount() }

    /**
     * Here this is the current state and that is the requested one, and only fields the request
     * provides are checked. For example, current isRunning false with requested true starts
     * processAsync. Requested false while running does nothing here, because stopping goes through
     * isCanceling.
     */
    override fun updateFrom(that: Entity) {
        if (that is MailboxStatus) {
            if (that.provides(MailboxStatus::isRunning)) {
                // mailbox is not running before update
                if (!this.isRunning) {
                    // mailbox is running after update
                    if (that.isRunning) {
                        mailboxFetchService.processAsync(entity.toXd())
                    }
                }
            }

            // Cancels only when the mailbox is running, not already canceling, and the request
            // asks for canceling, so repeated cancel requests are ignored.
            if (that.provides(MailboxStatus::isCanceling)) {
                // mailbox is not canceling before update
                if (!this.isCanceling) {
                    // mailbox is running before update and canceling after that
                    if (this.isRunning) {
                        if (that.isCanceling) {
                            mailboxLifecycle.cancel(xdEntity)
                        }
                    }
                }
            }
        }
    }

    /**
     * Treats date as epoch milliseconds and prints it with the optimal format in the user's locale
     * and the JVM default time zone.
     */
    private fun format(date: Long): String {
        val formatter = dateFormats.optimal
        return formatter.withLocale(localizer.locale)
                .print(DateTime(date, DateTimeZone.getDefault()))
    }

    /**
     * MailboxStatusResource checks access on the Mailbox wrapper before it hands this status out.
     */
    override fun isAccessible(): Boolean = true
}
