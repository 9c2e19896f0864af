/*
 * Runs scheduled mailbox fetching on this node. The cron expression comes from the stored mailbox
 * settings, and scheduling is turned off in dumb mode or by a system property. Each run reads all
 * mailboxes in a read-only transaction. It keeps those whose last fetch is old enough and passes
 * each one to the fetch service for asynchronous processing.
 */
package jetbrains.youtrack.mailbox

import jetbrains.charisma.persistent.isReadonly
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.configuration.centralManager
import jetbrains.youtrack.core.scheduling.SchedulingOptions
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.mailbox.persistence.XdMailProtocol
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.persistence.XdMailboxSettings
import jetbrains.youtrack.mailbox.service.mailboxFetchService
import jetbrains.youtrack.scheduling.LocalCronScheduling
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Service

@Service
@LocalScoped
class MailboxFetchEmailsScheduling : LocalCronScheduling() {

    var useTnx = false
        private set

    /**
     * Read from the settings entity on each access, so a changed expression applies the next time
     * the schedule is read.
     */
    override val cron get() = transactionalReadonly { XdMailboxSettings.get().cronExpression }

    override fun shouldSchedule() =
            !centralManager.isAppDumbMode && !java.lang.Boolean.getBoolean("jetbrains.youtrack.disableMailboxIntegration")

    /**
     * Checked at run time, unlike shouldSchedule; runs are skipped while the ring configuration is
     * broken or the database is read-only.
     */
    override fun shouldExecute() = transactionalReadonly { !ringConfig.isBroken && !isReadonly }

    /**
     * Cloud-default mailboxes are always allowed. IMAP, IMAPS and OFFICE365 mailboxes must wait
     * twice the hosted minimum job interval since lastFetchStart; other protocols use the cron-job
     * minimum.
     */
    private fun getNextFetchIsAllowed(mailbox: XdMailbox): Boolean {
        return mailbox.cloudDefault ||
                SchedulingOptions.isNextCronJobAllowed(
                        mailbox.lastFetchStart, if (mailbox.protocol == XdMailProtocol.IMAP || mailbox.protocol == XdMailProtocol.IMAPS || mailbox.protocol == XdMailProtocol.OFFICE365)
                    SchedulingOptions.minIntervalBetweenScheduledJobsForHostedYouTrack * 2
                else
                    SchedulingOptions.minIntervalBetweenCronJobsForHostedYouTrack
                )
    }

    override fun execute() {
        // Filtering happens inside the transaction because it reads persistent mailbox fields.
        val mailboxes = transactionalReadonly {
            XdMailbox.all().toList().filter { getNextFetchIsAllowed(it) }
        }
        for (mailbox in mailboxes) {
            // Returns without waiting for the fetch, so one slow mailbox does not hold up the
            // others.
            mailboxFetchService.processAsync(mailbox)
        }
    }

}
