/*
 * Issue extension functions, exposed to workflows but not to JavaScript, that send an email about
 * an issue and report the project's sending address. The overloads funnel into the six-argument
 * form, which fills in a missing sender address, subject and body and passes the mail and the
 * issue to UnregisteredUserNotificationUtils.sendMail.
 */
package jetbrains.youtrack.mailbox.plugin

import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.mailbox.sendMail.UnregisteredUserNotificationUtils
import jetbrains.youtrack.notifications.getNotificationProvider

@ApiMethod(scopes = arrayOf())
@ApiJsIgnore
fun XdIssue.sendMail(email: String, cc: String?, subject: String?, body: String?) {
    // Sender address and display name both come from the notification provider's settings for this
    // issue's project.
    val from = getNotificationProvider().getFromEmailFor(project)
    val personal = getNotificationProvider().getFromPersonalFor(project)
    sendMail(personal, from, email, cc, subject, body)
}

@ApiMethod(scopes = arrayOf())
@ApiJsIgnore
fun XdIssue.sendMail(fromPersonal: String?, fromEmail: String?, email: String, cc: String?, subject: String?, body: String?) {
    // Only a null sender address falls back to the project's; a null display name is passed on
    // unchanged.
    val fromRes = fromEmail ?: getNotificationProvider().getFromEmailFor(project)
    // A null subject or body is replaced with a fixed placeholder text rather than rejected.
    val subjectRes = subject ?: "<No subject>"
    val bodyRes = body ?: "<No body>"
    UnregisteredUserNotificationUtils.sendMail(fromPersonal, fromRes, email, cc, null, subjectRes, bodyRes, this)
}

@ApiMethod(scopes = arrayOf())
@ApiJsIgnore
fun XdIssue.sendMail(email: String, subject: String?, body: String?) {
    // Sends with no CC, so the sender is also taken from the project.
    sendMail(email, null, subject, body)
}

@get:ApiMethod(scopes = arrayOf())
@get:ApiJsIgnore
@get:ApiDoc("The email address that is used to send notifications for the project. If a 'From' address is not set for the project, the default 'From' address for the YouTrack server is returned.")
@get:ApiDocReturns("email")
val XdIssue.notificationEmail: String?
    get() = getNotificationProvider().getFromEmailFor(project)
