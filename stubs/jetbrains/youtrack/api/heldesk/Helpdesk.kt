// Stand-in for YouTrack's helpdesk API: channels, ticket CC users, and the reporter service (plain: a reporter's
// verified e-mail needs no further step; the confirmation of a ticket is a short fixed text).
package jetbrains.youtrack.api.heldesk

import jetbrains.youtrack.api.notifications.NotificationPersistJob
import jetbrains.youtrack.api.notifications.notificationProvider
import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.persist.notificationPersistService
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N
import kotlin.reflect.KProperty1

enum class HelpdeskChannel { EMAIL }

interface HelpdeskEmailChannel {
    fun getCCEmailsFor(comment: XdComment): List<String>

    fun getCCEmailsFor(issue: XdIssue): List<String>

    fun hasEmailChannel(issue: XdIssue): Boolean
}

/** The users in CC of a helpdesk ticket. */
val XdIssue.ticketCC by xdLink0_N(XdUser)

class HelpdeskApi {
    val ticketCCProperty: KProperty1<XdIssue, XdMutableQuery<XdUser>> = XdIssue::ticketCC
}

val helpdeskApi = HelpdeskApi()

class HelpdeskReporterService {
    fun onReporterEmailVerified(reporter: XdUser): XdUser = reporter

    /** The job that mails the reporter that his ticket came in, in the thread and with the Reply-To that its channel gives. */
    fun createConfirmationNotificationPersistJobs(reporter: XdUser, issue: XdIssue, channel: HelpdeskChannel): List<NotificationPersistJob> =
        notificationPersistService.createEmailPersistJobs(reporter, issue, null) {
            (notificationProvider.getChannelExtension(issue)?.defineThreadSubject(issue, reporter) ?: issue.summary.orEmpty()) to
                "Your request ${issue.idReadable} \"${issue.summary}\" was received."
        }
}

val helpdeskReporterService = HelpdeskReporterService()
