/*
 * Throttles mail sent through the hosted SMTP server: each trySendMail call forwards the message
 * to emailSender until the per-window count reaches the limit, then drops it and alerts an
 * administrator once per window. The limit and window length come from system properties read at
 * creation; a zero limit or a different SMTP host bypasses counting. The counter, restart deadline
 * and notification flag are shared by all calls, and a window restarts on the first call after its
 * deadline.
 */
package jetbrains.youtrack.mailbox.sendMail

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.service.userService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.stereotype.Component

@Component()
@LocalScoped
class SendingEmailController {

  /**
   * Messages sent in the current window; readable from outside, changed only by trySendMail.
   */
  var mailCounter: Int = 0
    private set

  /**
   * Parsed with Integer.decode, so hex or octal forms are accepted; the default 0 means no limit.
   */
  private var mailLimit: Int? = Integer.decode(System.getProperty(MAIL_LIMIT, "0"))
  private var mailCounterRestartInterval: Int? = Integer.decode(System.getProperty(MAIL_COUNTER_RESTART_INTERVAL, DEFAULT_RESTART_INTERVAL.toString()))
  /**
   * The first window ends one interval after the bean is created.
   */
  private var nextCounterRestart: Long = System.currentTimeMillis() + mailCounterRestartInterval!!
  private var notificationsForAdminsAreSent: Boolean = false

  private val hostedSmtpHost = ConfigurationParameter.getParameter("smtpHost")

  /**
   * Restarts the window from now and clears the notification flag, but leaves mailCounter
   * unchanged.
   */
  @Deprecated("FOR TESTS ONLY!!!")
  fun setMailLimit(mailLimit: Int) {
    this.mailLimit = mailLimit
    this.mailCounterRestartInterval = DEFAULT_RESTART_INTERVAL
    this.nextCounterRestart = System.currentTimeMillis() + mailCounterRestartInterval!!
    this.notificationsForAdminsAreSent = false
  }

  /**
   * The next trySendMail call after this moment starts a new window and zeroes the counter.
   */
  fun resetNextCounterRestart() {
    this.nextCounterRestart = System.currentTimeMillis()
  }

  fun trySendMail(relatedIssue: Entity?, fromPersonal: String?,
                  fromEmail: String, email: String, cc: String?, replyTo: String?,
                  subject: String, body: String) {
    // the limit applies only to mail sent through the hosted SMTP server
    if (mailLimit != null && mailLimit == 0 || xdNotificationsConfig.smtpHost != hostedSmtpHost) {
      emailSender.sendMail(relatedIssue?.toXd<XdIssue>(), fromPersonal, fromEmail, email, cc, null, subject, body, replyTo?.let { mapOf("Reply-To" to it) } ?: emptyMap())
      return
    }

    if (System.currentTimeMillis() > nextCounterRestart) {
      nextCounterRestart = System.currentTimeMillis() + mailCounterRestartInterval!!
      mailCounter = 0
      notificationsForAdminsAreSent = false
    }

    // With limit 100 and counter 99, the mail is sent and the counter becomes 100; later calls in
    // the window skip sending.
    if (mailCounter < mailLimit!!) {
      mailCounter++
      emailSender.sendMail(relatedIssue?.toXd<XdIssue>(), fromPersonal, fromEmail, email, cc, null, subject, body, replyTo?.let { mapOf("Reply-To" to it) } ?: emptyMap())
    } else if (!notificationsForAdminsAreSent) {
      logger.warn(ADMIN_MESSAGE_REASON)

      val root = userService.root.toXd<XdUser>()
      if (root.email != null) {
        emailSender.notifyAdmin(root, mailLimit!!, nextCounterRestart)
      } else {
        // Falls back to the first user with an email who holds ADMIN_UPDATE_APP.
        val admin = XdUser.query(XdUser::email ne null).asSequence().filter({ it.hasPermission(Permission.ADMIN_UPDATE_APP) }).firstOrNull()
        if (admin != null) {
          emailSender.notifyAdmin(admin, mailLimit!!, nextCounterRestart)
        } else {
          logger.warn("Failed to notify admins on " + ADMIN_MESSAGE_REASON + " because their emails are empty")
        }
      }
      // Set even when nobody was notified, so the warning is logged at most once per window.
      notificationsForAdminsAreSent = true
    }
  }

  companion object : KLogging() {
    const val ADMIN_MESSAGE_REASON = "Workflow failure: You've exceeded daily limit for sent emails"

    private const val MAIL_LIMIT = "jetbrains.youtrack.mailLimit"
    private const val MAIL_COUNTER_RESTART_INTERVAL = "jetbrains.youtrack.mailCounterRestartInterval"
    /**
     * 86,400,000 milliseconds.
     */
    private const val DEFAULT_RESTART_INTERVAL = 24 * 60 * 60 * 1000// 24 hours
  }
}
