/*
 * Tracks, per mailbox, whether a fetch is running or being cancelled, in one concurrent map. A
 * fetch claims its mailbox with startIfNotRunning, can be moved to CANCELING by cancel, and must
 * call finish to free the slot. Listeners live in a separate map filled by the top-level
 * setListener and removeListener.
 */
package jetbrains.youtrack.mailbox.fetch

import java.util.concurrent.ConcurrentHashMap

import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.mailbox.LocalizationFetchingMailClosure
import jetbrains.youtrack.mailbox.LocalizationMailFetchingCancellingClosure
import jetbrains.youtrack.mailbox.persistence.XdMailbox

import org.springframework.stereotype.Component

@Component("mailboxLifecycle")
class MailboxLifecycle {

    /**
     * A mailbox with no entry is idle; entries exist only between a successful start and finish.
     */
    private val mailboxes = ConcurrentHashMap<XdMailbox, State>()

    val mailboxLifecycleListeners = ConcurrentHashMap<XdMailbox, (State) -> Unit>()

    enum class State(private val localization: () -> LocalizationObject) {
        FETCHING(LocalizationFetchingMailClosure),
        CANCELING(LocalizationMailFetchingCancellingClosure);

        val presentation: String
            get() = localization().localizedMessage
    }

    /**
     * Atomic putIfAbsent: true only for the one caller that claimed an idle mailbox.
     */
    fun startIfNotRunning(mailbox: XdMailbox): Boolean = mailboxes.putIfAbsent(mailbox, State.FETCHING) == null

    /**
     * Succeeds only from FETCHING, so cancelling an idle or already-cancelling mailbox returns
     * false.
     */
    fun cancel(mailbox: XdMailbox): Boolean = mailboxes.replace(mailbox, State.FETCHING, State.CANCELING)

    fun finish(mailbox: XdMailbox) {
        mailboxes.remove(mailbox)
    }

    fun isCanceling(mailbox: XdMailbox): Boolean = mailboxes[mailbox] == State.CANCELING

    fun isRunning(mailbox: XdMailbox): Boolean = mailboxes.containsKey(mailbox)

    /**
     * Null when idle, otherwise the localized text of the current state.
     */
    fun getStatus(mailbox: XdMailbox): String? = mailboxes[mailbox]?.presentation
}

fun setListener(mailbox: XdMailbox, listener: (MailboxLifecycle.State) -> Unit) {
    mailboxLifecycle.mailboxLifecycleListeners[mailbox] = listener
}

fun removeListener(mailbox: XdMailbox) {
    mailboxLifecycle.mailboxLifecycleListeners.remove(mailbox)
}
