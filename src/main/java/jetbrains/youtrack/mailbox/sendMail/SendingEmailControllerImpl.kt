/*
 * Caps how much mail goes out through the hosted SMTP server within a time window, and tells an
 * administrator once per window when the cap is reached. trySendMail picks one of three paths: a
 * limit of zero sends straight away, a configured SMTP host equal to the hosted host goes through
 * the counter, and any other host sends straight away. The counter, the end of the current window
 * and the flag saying the alert went out are fields shared by every call. A window ends lazily, on
 * the first call after its deadline. setMailLimit and resetNextCounterRestart change that window
 * state from outside.
 */
package jetbrains.youtrack.mailbox.sendMail

import java.util.Locale

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.service.userService
import jetbrains.youtrack.api.notifications.SendingEmailController
import jetbrains.youtrack.api.notifications.notificationService
import jetbrains.youtrack.api.notifications.supportEmailNotificationProperty
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import mu.KLogging
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.springframework.stereotype.Component

@Component("sendingEmailController")
@LocalScoped
class SendingEmailControllerImpl : SendingEmailController {
    companion object : KLogging() {
        private const val MAIL_LIMIT = "jetbrains.youtrack.mailLimit"
        private const val MAIL_COUNTER_RESTART_INTERVAL = "jetbrains.youtrack.mailCounterRestartInterval"
        /**
         * The value is in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        private const val DEFAULT_RESTART_INTERVAL = 86400000 // this is 24h
    }

    /**
     * Integer.decode also accepts hex ("0x64") and leading-zero octal strings. The default "0"
     * turns the limit off, and a malformed property throws NumberFormatException when the bean is
     * built.
     */
    private var mailLimit: Int? = Integer.decode(System.getProperty(MAIL_LIMIT, "0"))
    private var mailCounterRestartInterval: Int
    private var mailCounter = 0
    private var nextCounterRestart: Long
    private var notificationsForAdminsAreSent = false
    private val hostedSmtpHost: String? = ConfigurationParameter.getParameter("smtpHost")

    init{
        // Because the interval is an Int of milliseconds, it cannot be longer than about 24.8 days
        // (2,147,483,647 ms).
        mailCounterRestartInterval = Integer.decode(System.getProperty(MAIL_COUNTER_RESTART_INTERVAL, DEFAULT_RESTART_INTERVAL.toString()))
        // The first window ends one interval after construction.
        nextCounterRestart = System.currentTimeMillis() + mailCounterRestartInterval
    }

    /**
     * Resets the limit, the interval, the window and the alert flag, but leaves mailCounter as it
     * is.
     */
    @Deprecated("FOR TESTS ONLY!!!")
    fun setMailLimit(mailLimit: Int) {
        this.mailLimit = mailLimit
        mailCounterRestartInterval = DEFAULT_RESTART_INTERVAL
        nextCounterRestart = System.currentTimeMillis() + mailCounterRestartInterval
        notificationsForAdminsAreSent = false
    }

    fun getMailCounter() = mailCounter

    /**
     * Putting the deadline at now makes the next hosted-path call open a fresh window, which
     * clears the counter and the alert flag.
     */
    fun resetNextCounterRestart() {
        nextCounterRestart = System.currentTimeMillis()
    }

    override fun trySendMail(relatedIssue: XdIssue?,
                             fromPersonal: String?,
                             fromEmail: String,
                             to: String,
                             cc: String?,
                             bcc: String?,
                             subject: String,
                             body: String,
                             headers: Map<String, String>) {

        // Branch order matters: a zero limit is checked before the host, so unlimited mail never
        // touches the counter.
        when {
            mailLimit == 0 -> emailSender.sendMail(relatedIssue, fromPersonal, fromEmail, to, cc, bcc, subject, body, headers)

            // the limit only applies when mail goes through the hosted smtp server
                xdNotificationsConfig.smtpHost == hostedSmtpHost -> {
                // The new window is measured from this call, not from the old deadline. With the
                // default interval and a deadline T, a call at T+5,000 sets the next deadline to
                // T+5,000+86,400,000.
                if (System.currentTimeMillis() >= nextCounterRestart) {
                    nextCounterRestart = System.currentTimeMillis() + mailCounterRestartInterval
                    mailCounter = 0
                    notificationsForAdminsAreSent = false
                }

                // With a limit of 100, calls 1 to 100 send and raise the counter to 100. The 101st
                // call is not sent and raises the alert, and later calls in the same window are
                // dropped with no error.
                if (mailCounter < mailLimit!!) {
                    mailCounter += 1
                    emailSender.sendMail(relatedIssue, fromPersonal, fromEmail, to, cc, bcc, subject, body, headers)

                } else if (!notificationsForAdminsAreSent) {
                    logger.warn("Workflow failure: You've exceeded daily limit for sent emails")

                    // The root user is preferred. Only if root has no email are the users with an
                    // email scanned for the first one allowed ADMIN_UPDATE_APP.
                    val root = userService.root
                    if (root.email != null) { // if admin has email send message to him
                        notifyAdminAboutLimitExcess(root)
                    } else { // else send notification to first admin in instance which has an email
                        (
                                XdUser.query(XdUser::email.ne(null)).asSequence()
                                        .filter { security.hasPermission(it, Permission.ADMIN_UPDATE_APP) }
                                        .firstOrNull()
                                )?.let { notifyAdminAboutLimitExcess(it) }
                                ?: logger.warn("Failed to notify admins on because their emails are empty")
                    }
                    // The flag is set even when no admin could be found, so the search and warning
                    // happen once per window.
                    notificationsForAdminsAreSent = true
                }
            }
            else -> emailSender.sendMail(relatedIssue, fromPersonal, fromEmail, to, cc, bcc, subject, body, headers)
        }
    }

    /**
     * Shows the next reset in the admin's profile time zone, using an English full date-time
     * format, and passes the limit, that time and the support address to the notification case.
     */
    private fun notifyAdminAboutLimitExcess(admin: XdUser) {
        val profile = userProfileService.getGeneralUserProfile(admin)
        val nextReset = DateTimeFormat.fullDateTime()
                .withLocale(Locale.ENGLISH)
                .print(DateTime(nextCounterRestart, profile.timeZone))

        notificationService
                .notifyCase(workflowMessageLimitNotificationCase, admin) {
                    set(limitNotificationProperty, mailLimit)
                    set(nextResetNotificationProperty, nextReset)
                    set(supportEmailNotificationProperty, ConfigurationUtil.getSupportEmail())
                }
    }

}
