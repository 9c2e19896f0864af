/*
 * Runs once the forward-test message is sent: it stores the message id and the awaiting status,
 * then polls the rule's mailbox until the job leaves that status or the attempts run out. Polling
 * goes through scheduleFetch, which re-checks the state in a transaction, fetches asynchronously
 * and decides in the fetch callback whether to poll again. A separate watchdog calls markExpired
 * five minutes after sending.
 */
package jetbrains.youtrack.mailbox.persistence.jobs

import jetbrains.youtrack.api.scheduling.maintenanceJobProcessor
import jetbrains.youtrack.core.job.JobDelay
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.service.mailboxFetchService

internal class XdCheckMailboxForwardingJobMessageSentClosure(
        private val job: XdCheckMailboxForwardingJob,
        private val rule: XdMailboxRule,
        private val forwardedEmailAddress: String,
        private val author: XdUser
) : (Array<String>, String) -> Unit {
    companion object {
        // Fetches the mailbox after a delay and reschedules itself while the forwarded message is still awaited
        fun scheduleFetch(rule: XdMailboxRule,
                          job: XdCheckMailboxForwardingJob,
                          forwardedEmailAddress: String,
                          author: XdUser,
                          seconds: Long,
                          attempt: Int) {
            maintenanceJobProcessor.submitDelayed(object : LocalJob() {
                override fun execute() = transactional {
                    // When the rule or job was removed, or the status has moved on, nothing is
                    // fetched, rescheduled or expired.
                    if (!rule.isRemoved && !job.isRemoved &&
                            job.connectionStatus == XdMailboxForwardingConnectionStatus.AWAITING_FORWARDED_MESSAGE) {
                        XdCheckMailboxForwardingJob.logger.info("Fetching mailbox to get test forward email attempt: $attempt")
                        // The block runs after the asynchronous fetch, so it reads the status the
                        // fetch may have changed.
                        mailboxFetchService.processAsync(rule.mailbox) {
                            val shouldReschedule = try {
                                // Attempt 1 runs at 10 s, attempts 2 to 5 each 30 s after the
                                // previous fetch ends, and after attempt 5 the check expires: five
                                // fetches at most.
                                attempt < 5 && job.connectionStatus == XdMailboxForwardingConnectionStatus.AWAITING_FORWARDED_MESSAGE
                            } catch (e: Throwable) {
                                // If reading the status throws, polling stops and the check is
                                // expired.
                                false
                            }

                            if (shouldReschedule) {
                                XdCheckMailboxForwardingJob.logger.info("Rescheduling test message fetching " + (attempt + 1))
                                scheduleFetch(rule, job, forwardedEmailAddress, author, 30, attempt + 1)
                            } else {
                                // Reached on the last attempt, on a read failure, or once the
                                // status is no longer awaiting.
                                job.markExpired(rule, forwardedEmailAddress, author)
                            }
                        }
                    }
                }
            }, JobDelay.inSeconds(seconds))
        }
    }

    override fun invoke(ss: Array<String>, messageId: String) {
        XdCheckMailboxForwardingJob.logger.info("Forward-test message sent successfully")
        // The id and status are committed before the first fetch is scheduled, so the first poll
        // finds the awaiting status.
        transactional {
            XdCheckMailboxForwardingJobAwaitForwardClosure(job, messageId, rule)(it)
        }

        scheduleFetch(rule, job, forwardedEmailAddress, author, 10, 1)

        val timeoutWatchdogJob = object : LocalJob("mailbox:forwarding:timeoutWatchdog") {
            override val isDaemon: Boolean = true

            override fun execute() {
                job.markExpired(rule, forwardedEmailAddress, author)
            }
        }

        // Scheduled apart from the polling chain, five minutes after sending, whatever attempt
        // polling has reached.
        maintenanceJobProcessor.submitDelayed(timeoutWatchdogJob, JobDelay.inMinutes(5))
    }
}
