/*
 * Wraps another email source and ends iteration early once the mailbox fetch is cancelled, a time
 * or message-count limit is reached, or the application is shutting down; open and close pass
 * straight through. The time limit runs from when this wrapper is built, and the count is shared
 * by every iterator it returns, so a new instance is needed to reset both.
 */
package jetbrains.youtrack.mailbox.source

import javax.mail.Message

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.mailbox.mailboxContext
import jetbrains.youtrack.mailbox.fetch.mailboxLifecycle

import mu.KLogging

class LimitedDelegatingMailSource(private val delegate: EmailSource) : EmailSource {


    companion object : KLogging() {
        const val MAX_FETCH_EMAILS_KEY = "jetbrains.youtrack.mailbox.maxFetchEmails"
        const val MAX_FETCH_SECONDS_KEY = "jetbrains.youtrack.mailbox.maxFetchSeconds"
    }

    private val fetchStart = System.currentTimeMillis()
    private var newEmailsFetched = 0
    /**
     * Read once, on first use; the defaults are 1000 messages and 600 seconds, and a non-numeric
     * setting makes parseInt throw.
     */
    private val maxFetchedCount by lazy { Integer.parseInt(ConfigurationParameter.getParameter(MAX_FETCH_EMAILS_KEY, "1000")) }
    private val maxFetchDuration by lazy { Integer.parseInt(ConfigurationParameter.getParameter(MAX_FETCH_SECONDS_KEY, "600")) }

    override fun close() = delegate.close()

    override fun open() = delegate.open()

    private fun shouldStop(): Boolean {
        val mailbox = mailboxContext.mailbox!!
        if (mailboxLifecycle.isCanceling(mailbox)) {
            logger.info("${mailboxContext.debugString}Mail fetch has been cancelled")
            return true
        }

        // Elapsed time is truncated to whole seconds: with a limit of 600, a run of 600.9 s still
        // passes and one of 601 s stops.
        if ((System.currentTimeMillis() - fetchStart) / 1000 > maxFetchDuration) {
            logger.info("${mailboxContext.debugString}Fetch runs for $maxFetchDuration seconds, the limit is hit")
            return true
        }

        if (newEmailsFetched >= maxFetchedCount) {
            logger.info("${mailboxContext.debugString}Fetched $maxFetchedCount new emails, the limit is hit")
            return true
        }

        if (applicationStateHolder.get() >= ApplicationState.SHUTTING_DOWN) {
            logger.info("Application is in shutting down state.Stopping mail fetching")
            return true
        }
        return false
    }

    override fun iterator(): Iterator<Message> {
        val delegateIterator = delegate.iterator()
        return object : Iterator<Message> by delegateIterator {
            // Limits are checked before the delegate, so once one is hit the delegate is not asked
            // again; next does no check of its own.
            override fun hasNext() = !shouldStop() && delegateIterator.hasNext()

            override fun next(): Message {
                newEmailsFetched++
                return delegateIterator.next()
            }
        }
    }

}
