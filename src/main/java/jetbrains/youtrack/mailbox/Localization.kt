/*
 * Gathers the message keys used by the mailbox code into one singleton, so callers read a named
 * member instead of a raw key string. Members come in three shapes: properties delegated to
 * localize0 or localize1, properties that build a LocalizationObject lazily and then reuse it, and
 * functions that build a new LocalizationObject from a key plus caller arguments on every call.
 * Calls need no particular order, and each lazy object is created only when it is first read.
 */
package jetbrains.youtrack.mailbox

import jetbrains.youtrack.api.l10n.localize0
import jetbrains.youtrack.api.l10n.localize1
import jetbrains.youtrack.core.l10n.LocalizationObject

/**
 * As a Kotlin object, its single instance is created on first access to any member. Each key is a
 * fixed string, so editing one changes which message is looked up.
 */
object Localization {

    val connectionCertificateUntrusted by localize0("MailboxConnection.untrusted_certificate")

    val issueFromEmail by localize0("NotificationsService.Issue_from_email")
    val mailboxFailure by localize0("NotificationsService.Mail_box_failure")
    val firstGeneratedMessageLine by localize0("MailboxSubmittedNotificationCase.First_line_of_test_message_notification_generated_in_reply_to")

    /**
     * Keys from here on may embed placeholder markers such as {email}, {date} or {0} in the key
     * name itself. The key is passed unchanged, braces included, so a marker must not be stripped
     * when a key is edited.
     */
    val fromEmail by localize1("NotificationsService.From_{email}")
    val sentDate by localize1("NotificationsService.Sent_{date}")
    val subject by localize1("NotificationsService.Subject_{0}")

    val connectionTimeoutShouldBeInteger by localize1("Mailbox.Connection_Timeout_should_be_integer_from_1_to")
    val socketTimeoutShouldBeInteger by localize1("Mailbox.Socket_Timeout_should_be_integer_from_1_to")

    /**
     * by lazy uses its synchronized default, so concurrent first reads still construct only one
     * LocalizationObject. All later reads get that same instance, built from the key alone with no
     * arguments.
     */
    val mailFetchingStarted: LocalizationObject by lazy { LocalizationObject("EmailFetcher.Mail_fetching_started") }
    val mailFetchingFinished: LocalizationObject by lazy { LocalizationObject("EmailFetcher.Mail_fetching_finished") }
    val mailFetchingFailed: LocalizationObject by lazy { LocalizationObject("EmailFetcher.Mail_fetching_failed") }

    /**
     * The Office 365 members mix mechanisms: the secret message is a delegate, while the folder
     * and OAuth2 errors are lazy LocalizationObject values. Check the declared type before
     * swapping one for another.
     */
    val missingOffice365Secret by localize0("Mailbox.Secret_Missing")
    val invalidOffice365Folder: LocalizationObject by lazy { LocalizationObject("Mailbox.Invalid_Office365_Folder") }
    val errorOffice365: LocalizationObject by lazy { LocalizationObject("Mailbox.OAuth2_Error_With_Office365") }

    val fetchingMail: LocalizationObject by lazy { LocalizationObject("Mailbox.Fetching_Mail") }
    val mailFetchingCancelling: LocalizationObject by lazy { LocalizationObject("EmailFetcher.Mail_fetching_cancelling") }

    // mail processing results
    val issueCreated by localize0("mailbox.issue_created")
    val commentCreated by localize0("mailbox.comment_created")
    val autoReplyAttached by localize0("mailbox.auto_reply_attached")
    val notificationAttached by localize0("mailbox.youtrack_notification")
    val emailFiltered by localize0("mailbox.filtered_message")
    val emailFilteredByRecipient by localize0("mailbox.filtered_by_recipient")
    val emailFilteredByRegex by localize0("mailbox.filtered_by_regex")
    val emailFilteredTooOld by localize0("mailbox.filtered_too_old")
    val emailFilteredForwardingTest by localize0("mailbox.filtered_forwarding_test")
    val emailHasInvalidFormat by localize0("mailbox.invalid_email_format")
    val commandFailed by localize0("mailbox.command_apply_failed")
    val emailFromBannedUser by localize0("mailbox.message_from_banned_user")
    val emailFromUserWithoutPermissions by localize0("mailbox.message_from_user_with_no_permissions")
    val emailFromUnresolvedUser by localize0("mailbox.message_from_unresolved_user")
    val reprocessingScheduled by localize0("mailbox.reprocessing_scheduled")
    val workflowFailed by localize0("mailbox.workflow_failed")
    val spam by localize0("mailbox.spam")

    // mail rules
    val summaryIssueFrom by localize1("MailRule.Email_issue_from_{author_name}")

    /**
     * Each call builds a new LocalizationObject and spreads the varargs with *, so they arrive as
     * separate arguments rather than as one nested array. A call with no arguments spreads an
     * empty array.
     */
    fun cantDeleteMessage(vararg params: Any?) = LocalizationObject("MailRule.Cant_delete_message", *params)
    fun ruleFetchError(vararg params: Any?) = LocalizationObject("MailRule.Error_on_fetching_messages", *params)

    fun cantTraverseSubfolders(vararg params: Any?) = LocalizationObject("EmailFetcher.Can_t_iterate_over_subfolders_of", *params)

    // messages
    val textFragmentTooBig by localize0("FetchedMessage.Text_fragment_is_too_big")

    // other
    val mailboxUser by localize0("MailboxUser.YouTrack_Mailbox_Integration")

    // folder fetching
    fun processingFolder(vararg params: Any?) = LocalizationObject("EmailFetcher.Processing_folder", *params)
    fun failedToProcessFolder(vararg params: Any?) = LocalizationObject("EmailFetcher.Failed_to_process_folder", *params)
    /**
     * This key carries a {0} marker, unlike the one on the line above. The two are not
     * interchangeable even though both accept the same varargs.
     */
    fun failedToProcessFolderWithException(vararg params: Any?) = LocalizationObject("EmailFetcher.Failed_to_process_mailbox_folder_{0}", *params)
    fun processed(vararg params: Any?) = LocalizationObject("EmailFetcher.Processed", *params)
    fun processedFromDefaultFolder(vararg params: Any?) = LocalizationObject("EmailFetcher.Processed_default", *params)
    fun resolvingFolder(vararg params: Any?) = LocalizationObject("EmailFetcher.Resolving_folder", *params)
    fun cantResolveFolder(vararg params: Any?) = LocalizationObject("EmailFetcher.Can_t_resolve_folder", *params)

    // mail box
    const val defaultEmailDelimiterKey = "Mailbox.Please_enter_your_reply_above_this_line"
    /**
     * Reads the const key declared above, so this delegate and any code using
     * defaultEmailDelimiterKey directly refer to the same string. Because it is a const val, that
     * key can also be used where a compile-time constant is required.
     */
    val defaultEmailDelimiter by localize0(defaultEmailDelimiterKey)
    val cantEnableDelimiter by localize0("Mailbox.Cant_enable_email_delimiter")
    val delimiterCantExceed65Chars by localize0("Mailbox.Mail_delimiter_cant_exceed_65_characters")

    // notification templates
    val mailboxTestDataBuilderIssueHasNoComments by localize0("NotificationTemplates.Mailbox.TestData.issue_has_no_comments")

    val messageIsTooLong by localize0("FetchedMessage.messageTooLong")

    // integrations
    val mailboxChannelForwardingCompleted by localize1("MailboxChannel.forwarding_setup_completed")
    val mailboxChannelFailedToSend by localize1("MailboxChannel.failed_to_send_email")
    val mailboxChannelFailedToReceive by localize1("MailboxChannel.failed_to_receive_email")
    val mailboxChannelFailedToConnect by localize1("MailboxChannel.failed_to_connect")
    /**
     * Titles, test-email body and subject use localize0, while the forwarding-completed and
     * failure messages above use localize1. The delivery-failure body below also uses localize1,
     * unlike its title, so keep each body and title pair on the delegate their keys were written
     * for.
     */
    val mailboxChannelSuccessTitle by localize0("MailboxChannel.forwarding_success_title")
    val mailboxChannelFailedTitle by localize0("MailboxChannel.forwarding_fail_title")
    val mailboxChannelTestEmailBody by localize0("MailboxChannel.forwarding_test_email_body")
    val mailboxChannelTestEmailSubject by localize0("MailboxChannel.forwarding_test_email_subject")
    val mailboxChannelForwardingDeliveryFailedTitle by localize0("MailboxChannel.forwarding_failed_to_deliver_title")
    val mailboxChannelForwardingDeliveryFailedBody by localize1("MailboxChannel.forwarding_failed_to_deliver_body")
}
