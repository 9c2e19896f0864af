/*
 * Defines a persisted enumeration of outcomes for processed mail messages, built on Xodus DNQ enum
 * entities. Each outcome carries three stored boolean flags, and a computed presentation maps the
 * outcome to localized text. The companion registers the entity type and declares one constant per
 * outcome. Callers pick a constant from the companion and then read its flags or its text.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.mailbox.Localization

import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.xdBooleanProp

class XdSeenMessageStatus(entity: Entity) : XdEnumEntity(entity) {
    /**
     * Together with retry and delete, these are boolean properties stored on the underlying Entity
     * for each status value; nothing in this class reads them, so their meaning comes from the
     * code that uses them.
     */
    var error by xdBooleanProp()
    var retry by xdBooleanProp()
    var delete by xdBooleanProp()

    /**
     * Resolved on every read, so the text follows whatever Localization returns at that moment;
     * each branch compares this with a companion constant, and any value without a branch falls
     * back to a fixed English message that embeds its string form.
     */
    val presentation: String
        get() = when (this) {
            AUTO_REPLY_ATTACHED -> Localization.autoReplyAttached()
            BANNED_USER -> Localization.emailFromBannedUser()
            COMMAND_FAILED -> Localization.commandFailed()
            WORKFLOW_FAILED -> Localization.workflowFailed()
            COMMENT_CREATED -> Localization.commentCreated()
            FILTERED_MESSAGE -> Localization.emailFiltered()
            FILTERED_BY_REGEX -> Localization.emailFilteredByRegex()
            FILTERED_BY_RECIPIENT -> Localization.emailFilteredByRecipient()
            FILTERED_TOO_OLD -> Localization.emailFilteredTooOld()
            FILTERED_FORWARDING_TEST -> Localization.emailFilteredForwardingTest()
            INVALID_EMAIL_FORMAT -> Localization.emailHasInvalidFormat()
            ISSUE_CREATED -> Localization.issueCreated()
            NO_PERMISSIONS_USER -> Localization.emailFromUserWithoutPermissions()
            UNRESOLVED_USER -> Localization.emailFromUnresolvedUser()
            YOUTRACK_NOTIFICATION -> Localization.notificationAttached()
            REPROCESSING_SCHEDULED -> Localization.reprocessingScheduled()
            SPAM -> Localization.spam()
            else -> "No localized status for $this"
        }

    /**
     * Registers the entity type under the name "SeenMessageStatus" with TransientStoreContainer as
     * its store container.
     */
    companion object : XdEnumEntityType<XdSeenMessageStatus>("SeenMessageStatus", TransientStoreContainer) {
        /**
         * Each constant is delegated to enumField with its own object, and its name comes from the
         * property it is bound to.
         */
        val AUTO_REPLY_ATTACHED by enumField(XdSeenMessageStatusAutoReplyAttachedClosure)
        val BANNED_USER by enumField(XdSeenMessageStatusBannedUserClosure)
        val COMMAND_FAILED by enumField(XdSeenMessageStatusCommandFailedClosure)
        val WORKFLOW_FAILED by enumField(XdSeenMessageStatusWorkflowFailedClosure)
        val COMMENT_CREATED by enumField(XdSeenMessageStatusCommentCreatedClosure)
        val FILTERED_MESSAGE by enumField(XdSeenMessageStatusFilteredMessageClosure)
        val FILTERED_BY_RECIPIENT by enumField(XdSeenMessageStatusFilteredByRecipientClosure)
        val FILTERED_BY_REGEX by enumField(XdSeenMessageStatusFilteredByRegexClosure)
        val FILTERED_TOO_OLD by enumField(XdSeenMessageStatusFilteredTooOldClosure)
        val FILTERED_FORWARDING_TEST by enumField(XdSeenMessageStatusFilteredForwardingTestClosure)
        val INVALID_EMAIL_FORMAT by enumField(XdSeenMessageStatusInvalidEmailFormatClosure)
        val ISSUE_CREATED by enumField(XdSeenMessageStatusIssueCreatedClosure)
        val NO_PERMISSIONS_USER by enumField(XdSeenMessageStatusNoPermissionsUserClosure)
        val UNRESOLVED_USER by enumField(XdSeenMessageStatusUnresolvedUserClosure)
        val YOUTRACK_NOTIFICATION by enumField(XdSeenMessageStatusYoutrackNotificationClosure)
        val REPROCESSING_SCHEDULED by enumField(XdSeenMessageStatusReprocessingScheduledClosure)
        val SPAM by enumField(XdSeenMessageStatusSpamClosure)
    }
}
