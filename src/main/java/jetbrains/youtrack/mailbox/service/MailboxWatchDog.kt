/*
 * Tracks open mail Store connections and force-closes any whose mailbox is being canceled or which
 * stay open past a configurable timeout. watchFor records each store's start time, mailbox and
 * servlet context, and registers a listener that drops the entry when the store closes. A single
 * scheduled thread, started from init, runs checkStoresToClose. That check tags logs with the
 * store's domain and calls terminate. terminate closes the store, removes its entry and reports
 * the mailbox as finished to MailboxLifecycle. The map is concurrent, so fetch threads can add and
 * remove stores while a check is looping.
 */
package jetbrains.youtrack.mailbox.service

import com.sun.mail.pop3.close

import java.util.Date
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import javax.annotation.PostConstruct
import javax.mail.Store
import javax.mail.event.ConnectionAdapter
import javax.mail.event.ConnectionEvent
import javax.servlet.ServletContext

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.mailbox.fetch.MailboxLifecycle
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.spring.controller.WebLocalScope

import mu.KLogging

import org.slf4j.MDC
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
open class MailboxWatchDog {
    companion object: KLogging() {
        private const val HANGED_CONNECTION_TIMEOUT = "jetbrains.youtrack.mailbox.watchdog.timeout"

        /**
         * Held in the companion object, so every instance of the class shares one thread named
         * "Mailbox Watchdog", created on first use.
         */
        private val executor by lazy { Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "Mailbox Watchdog") } }
    }

    private val mailboxes = ConcurrentHashMap<Store, WatchdogContext>()
    @Autowired private lateinit var mailboxLifecycle: MailboxLifecycle

    /**
     * Re-read on every check, so a changed setting applies to the next run; the value is
     * milliseconds, default 10 minutes = 600000.
     */
    private val hangedConnectionTimeout get() = ConfigurationParameter.getParameter(HANGED_CONNECTION_TIMEOUT)?.toLong() ?: TimeUnit.MINUTES.toMillis(10)

    @PostConstruct open fun init() {
        // The first run comes after a random 0–119 s; later runs start 120 s after the previous
        // one ends, so runs never overlap.
        executor.scheduleWithFixedDelay(this::checkStoresToClose, Random().nextInt(120).toLong(), 120, TimeUnit.SECONDS)
    }

    fun watchFor(store: Store, mailbox: XdMailbox) {
        // Captured on the calling thread so the scheduler thread can later read the domain init
        // parameter for MDC.
        val servletContext = WebLocalScope.container.context
        // A second watchFor for the same store replaces the entry and resets its start time.
        mailboxes.put(store, WatchdogContext(System.currentTimeMillis(), mailbox, servletContext))
        store.addConnectionListener(object: ConnectionAdapter() {
            // Also fires after terminate closes the store, so removal may run twice; removing an
            // absent key does nothing.
            override fun closed(e: ConnectionEvent) {
                try {
                    unwatch(e.source as Store)
                } catch (t: Throwable) {
                    logger.error("Exception in store connection listener", t)
                }
            }
        })
    }

    private fun unwatch(store: Store) {
        mailboxes.remove(store)
    }

    // Closes stores whose mailbox is being canceled or whose connection has been open too long
    private fun checkStoresToClose() {
        val time = System.currentTimeMillis()
        // Iteration is weakly consistent: entries added or removed meanwhile may or may not be
        // visited, and no ConcurrentModificationException is thrown.
        for ((store, context) in mailboxes.entries) {
            val startTime = context.startTime
            try {
                MDC.put("domain", context.context.getInitParameter("domain"))
                // Cancellation wins regardless of age; otherwise, with the default, a store
                // checked 601000 ms after start exceeds 600000 and is terminated.
                if (mailboxLifecycle.isCanceling(context.mailbox)) {
                    terminate(store, context.mailbox)
                } else if (time - startTime > hangedConnectionTimeout) {
                    logger.warn("Found hanged mailbox store with start time : " + Date(startTime))
                    terminate(store, context.mailbox)
                }
            } catch (e: Exception) {
                logger.error(e) { "Failed to check mailbox store with start time : " + Date(startTime) }
            } finally {
                // Removed in finally so the domain never leaks into later log lines on the shared
                // thread.
                MDC.remove("domain")
            }
        }
    }

    private fun terminate(store: Store, mailbox: XdMailbox) {
        try {
            // A failing close is only logged, so the entry is still dropped and the lifecycle
            // still told the mailbox finished.
            close(store)
            logger.warn { "Successfully closed mailbox store" }
        } catch (e: Throwable) {
            logger.warn(e) { "Caught exception during terminating of store" }
        }
        mailboxes.remove(store)
        mailboxLifecycle.finish(mailbox)
    }

    data class WatchdogContext(val startTime: Long, val mailbox: XdMailbox, val context: ServletContext)
}
