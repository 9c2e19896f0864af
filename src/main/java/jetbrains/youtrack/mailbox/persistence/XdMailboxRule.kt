/*
 * Holds one mail rule's settings for a mailbox and decides what happens to each fetched email
 * under that rule. processMessage wraps the raw message, runs doProcessMessage in a transaction,
 * and turns removal, closed-folder and other failures into a FILTERED result with a log entry or a
 * mailbox error status. doProcessMessage runs its checks in a fixed order: forwarding test,
 * quarantine, recipient, age, From header, filters, author. It then either attaches the message,
 * comments on an associated issue or creates an issue in the rule's project. Most outcomes are
 * recorded by small helpers that each open their own transaction, and rule settings used during
 * processing are read from getMailRuleContextSnapshot() rather than from the entity fields.
 */
package jetbrains.youtrack.mailbox.persistence

import java.util.concurrent.atomic.AtomicReference
import javax.mail.FolderClosedException
import javax.mail.Message
import javax.mail.MessageRemovedException
import javax.mail.MessagingException
import javax.mail.internet.InternetAddress
import jetbrains.charisma.persistent.usages.localId
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.mailbox.Localization
import jetbrains.youtrack.mailbox.getMailRuleContextSnapshot
import jetbrains.youtrack.mailbox.getMailboxContext
import jetbrains.youtrack.mailbox.fetch.FailedTestForwardMessagePartsVisitor
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.fetch.getMessageId
import jetbrains.youtrack.mailbox.fetch.traverseParts
import jetbrains.youtrack.mailbox.notifications.mailboxSystemNotificationService
import jetbrains.youtrack.mailbox.persistence.jobs.XdCheckMailboxForwardingJob
import jetbrains.youtrack.mailbox.persistence.jobs.XdMailboxForwardingConnectionStatus
import jetbrains.youtrack.mailbox.service.internalNotificationsSender
import jetbrains.youtrack.mailbox.service.mailboxContentFactory
import jetbrains.youtrack.mailbox.service.seenMessageFactory
import jetbrains.youtrack.mailbox.service.statusRegistry
import jetbrains.youtrack.notifications.sending.messageIdUtils
import jetbrains.youtrack.persistent.security.issueSecurity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.lastOrNull
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp
import mu.KLoggable
import mu.KLogger
import org.joda.time.DateTimeUtils

class XdMailboxRule(entity: Entity) : XdEntity(entity) {
    /**
     * Persisted under the entity name "MailRule" in TransientStoreContainer; the companion also
     * supplies the logger that every method below uses.
     */
    companion object : XdNaturalEntityType<XdMailboxRule>("MailRule", TransientStoreContainer), KLoggable {
        override val logger: KLogger
            get() = logger()
    }

    var name by xdStringProp()
    var created by xdLongProp()
    /**
     * The owning mailbox; findSeenMessage and the login compared against forwarding headers are
     * read through this link.
     */
    var mailbox by xdParent(XdMailboxRuleMailboxClosure)
    var maintainer by xdLink1(XdUser)
    var project by xdLink1(XdProject, onDelete = OnDeletePolicy.CASCADE)
    /**
     * Owned child entity; beforeFlush may delete it and replace it, so other code should not keep
     * a reference to an old policy across a flush.
     */
    var fromPolicy: XdFromPolicy by xdChild1(XdMailboxRuleFromPolicyClosure)
    var folder by xdStringProp()
    var to by xdStringProp()
    var replyTo by xdStringProp()
    var doNotDiscardBracketsContents by xdBooleanProp()

    var filterAutoReplies by xdBooleanProp()
    var deleteAfterFetch by xdBooleanProp()
    var newIssueCommand by xdStringProp()
    var newCommentCommand by xdStringProp()
    var checkLogWarning by xdBooleanProp()
    var fewUsersWarning by xdBooleanProp()
    var originalTimestamps by xdBooleanProp()
    var plainTextDescription by xdBooleanProp()
    var disabled by xdBooleanProp()

    /**
     * Owned filter entities; during processing the filter is read from the context snapshot's
     * mailFilter, not from this collection directly.
     */
    val filters by xdChildren0_N(XdMailboxRuleFiltersClosure)

    /**
     * With BLOCK_TICKETS, any message carrying an X-YT-Quarantine header is dropped; other modes
     * let it continue through the normal checks.
     */
    var spamFilterMode by xdLink1(XdSpamFilterMode)

    /**
     * When false, isTooOld drops every message received before the rule's created timestamp.
     */
    var fetchOldEmails by xdBooleanProp()

    /**
     * Defaults for a new rule: auto-replies filtered, messages kept on the server, original
     * timestamps on and spam only marked.
     */
    override fun constructor() {
        super.constructor()
        // Takes the first existing mailbox, so at least one XdMailbox must exist when a rule is
        // created.
        mailbox = XdMailbox.all().first()
        // The maintainer is whoever is logged in while the rule is being created.
        maintainer = loggedInUser
        filterAutoReplies = true
        deleteAfterFetch = false
        fromPolicy = XdAutoCreateUserPolicy.new()
        fewUsersWarning = false
        originalTimestamps = true
        // The creation time is the cutoff isTooOld uses, so messages already in the folder before
        // the rule existed are skipped unless fetchOldEmails is set.
        created = DateTimeUtils.currentTimeMillis()
        spamFilterMode = XdSpamFilterMode.MARK_TICKETS
    }

    /**
     * Helpdesk projects may only use the auto-create-user policy. If a rule has changes, its
     * project is HELPDESK and its policy is any other kind, the policy is swapped out. A rule with
     * no tracked changes is left as it is.
     */
    override fun beforeFlush() {
        super.beforeFlush()
        if (hasChanges(XdMailboxRuleBeforeFlushClosure)
            && project.type == XdProjectType.HELPDESK
            && fromPolicy !is XdAutoCreateUserPolicy
        ) {
            // The old child is deleted before the new one is attached, so the replaced policy
            // entity is removed from the store instead of being left behind.
            fromPolicy.delete()
            fromPolicy = XdAutoCreateUserPolicy.new()
        }
    }

    /**
     * Returns the outcome for one message and never throws for the exception types caught here.
     * Any path that does not reach the transactional call ends as FILTERED.
     */
    fun processMessage(message: Message): MailProcessingResult {
        val id = message.getMessageId()
        // Without a Message-ID the message cannot be tracked, so it is recorded as invalid, using
        // a made-up id that holds up to the first 50 characters of the subject.
        if (id == null) {
            logger.warn("Message has no Message-ID header, skipping")
            invalidEmailFormat(FetchedMessage(message, "No ID. Subject: ${message.subject?.take(50)}"), null)
            return MailProcessingResult.FILTERED
        }

        // Stays null if the FetchedMessage constructor throws, which tells the catch block below
        // whether there is anything to record as invalid.
        val fetchedMessage = AtomicReference<FetchedMessage?>()

        try {
            fetchedMessage.set(FetchedMessage(message, id))

            // All processing for the message, including entity changes, happens in this one
            // transaction.
            return transactional { XdMailboxRuleProcessMessageClosure(this, fetchedMessage)(it) }

        } catch (e: MessageRemovedException) {
            // Only logged; no error status is set and nothing is recorded for the message.
            logger.warn("Message $id has been removed from the mailbox while we were trying to process it, skipping")

        } catch (e: FolderClosedException) {
            logger.warn("Mail folder closed while fetching message $id, will try to fetch it again next time")

        } catch (e: Exception) {
            val error = "<$id> ${e.javaClass.simpleName}: ${e.message}"

            // Any other failure is shown as an error on the current mailbox's status; this
            // requires the mailbox context to hold a mailbox.
            statusRegistry.updateStatusError(
                getMailboxContext().mailbox!!,
                Localization.ruleFetchError(id, error),
                e
            )

            // Only messaging errors that occur after the message was wrapped are recorded as
            // invalid format; other exceptions only update the status.
            if (fetchedMessage.get() != null && e is MessagingException) {
                invalidEmailFormat(fetchedMessage.get()!!, e)
            }
        }
        return MailProcessingResult.FILTERED
    }

    /**
     * Each check returns FILTERED at the first match, so the order decides which reason is
     * recorded. For example, a quarantined test-forward message counts as a forwarding test, not
     * as spam.
     */
    internal fun doProcessMessage(message: FetchedMessage): MailProcessingResult {
        if (isEmailForwardingTestMessage(message)) {
            logger.info("Received test forward message for mailbox ${getMailboxContext().debugString}")
            return MailProcessingResult.FILTERED
        }


        // getHeader gives null when the header is absent; any value at all, even an empty one,
        // counts as quarantined.
        val emailQuarantineHeaderValue = message.message.getHeader("X-YT-Quarantine")?.toList()

        if (!emailQuarantineHeaderValue.isNullOrEmpty() && spamFilterMode == XdSpamFilterMode.BLOCK_TICKETS) {
            registerSpamMessage(message)
            return MailProcessingResult.FILTERED
        }

        if (!matchesTo(message.message)) {
            registerRecipientFilteredMessage(message)
            return MailProcessingResult.FILTERED
        }

        if (isTooOld(message)) {
            registerTooOldMessage(message)
            return MailProcessingResult.FILTERED
        }

        // Any real message reaching this rule resets a failed forwarding check to OBSOLETE, so a
        // stale failure is not kept after mail has arrived.
        checkConnectionJob?.let {
            if (it.connectionStatus.failed) {
                it.connectionStatus = XdMailboxForwardingConnectionStatus.OBSOLETE
            }
        }

        // Reading From makes the header be parsed; a malformed address raises MessagingException,
        // and the message is then recorded as invalid.
        try {
            message.message.from
        } catch (e: MessagingException) {
            invalidEmailFormat(message, e)
            return MailProcessingResult.FILTERED
        }

        if (isFilteredMessage(message)) {
            registerFilteredMessage(message)
            return MailProcessingResult.FILTERED
        }

        val associatedIssue = findAssociatedIssue(message)
        // The snapshot's policy maps the sender to a user and may also return a password for that
        // user; a null author means nobody could be resolved.
        val (author, userPassword) =
            getMailRuleContextSnapshot().fromPolicy.resolveUser(associatedIssue, message.fromName, message.replyTo)
        if (author == null) {
            unresolvedAuthor(message)
            return MailProcessingResult.FILTERED
        }
        if (author.banned) {
            bannedAuthor(message, author)
            return MailProcessingResult.FILTERED
        }

        // A message counts as YouTrack's own only if it is linked to an issue or carries this
        // server's host header, and it must also look like a YouTrack notification.
        val isMessageFromYt = ((associatedIssue != null
                || isFromThisServer(message))
                && (isYoutrackNotification(message))
                )

        if (isMessageFromYt) {
            // Message is from YouTrack, e.g. a forwarded notification
            attachYoutrackNotification(message, associatedIssue)
            return MailProcessingResult.FILTERED
        }

        // Auto-replies are only diverted when they relate to an existing issue; an auto-reply with
        // no associated issue continues and can create a new issue.
        if (associatedIssue != null && getMailRuleContextSnapshot().filterAutoReplies && message.isAutoReply) {
            // an auto-reply to an existing issue is only attached to it

            attachAutoReply(message, associatedIssue)
            return MailProcessingResult.FILTERED
        }


        // Commenting needs CREATE_COMMENT in the issue's own project and READ access to the issue.
        // If either is missing, a notice is sent and control falls through to issue creation in
        // the rule's project below.
        if (associatedIssue != null) {
            with(associatedIssue.project) {
                if (security.hasPermission(author, Permission.CREATE_COMMENT, this)
                    && issueSecurity.isAccessible(associatedIssue, Operation.READ, author)
                ) {
                    // A failed comment ends as FILTERED and does not fall back to creating an
                    // issue.
                    return if (mailboxContentFactory.createComment(this@XdMailboxRule, author, userPassword, associatedIssue, message))
                        MailProcessingResult.COMMENT_CREATED
                    else MailProcessingResult.FILTERED
                } else {
                    noPermissionsToCreateComment(message, author, associatedIssue, this)
                }
            }
        }

        if (security.hasPermission(author, Permission.CREATE_ISSUE, project)) {
            if (mailboxContentFactory.createIssue(this, author, userPassword, message)) {
                return MailProcessingResult.ISSUE_CREATED
            }
        } else {
            noPermissionsToCreateIssue(message, author, project)
        }
        // Reached when the author may not create issues or when createIssue returns false.
        return MailProcessingResult.FILTERED
    }

    /**
     * Detects a forwarding self-test in three ways: a rule-specific header, the Message-ID of the
     * latest check job, or a delivery-failure report that mentions either one. Every match is
     * recorded as a seen forwarding test and updates the job's status.
     */
    private fun isEmailForwardingTestMessage(fetchedMessage: FetchedMessage): Boolean {
        val message = fetchedMessage.message
        val matchesTo = matchesTo(message)
        // Requires a non-blank recipient filter that this message matches, and a forward-test
        // header equal to "rule-" plus the local id; for local id 42 the expected value is
        // "rule-42".
        val isForwardTestHeader = !getMailRuleContextSnapshot().to.isNullOrBlank() && matchesTo && fetchedMessage.headerMatches(
            message,
            XdCheckMailboxForwardingJob.FORWARD_TEST_HEADER_NAME
        ) {
            it == "rule-${this.localId}"
        }

        // Read from the most recent check job; without a job, or a job with no message id, this
        // route cannot match.
        val messageId = checkConnectionJob?.messageId
        val isMessageIdFromJob = if (messageId != null) {
            matchesTo && fetchedMessage.headerMatches(
                message,
                "Message-ID",
                XdMailboxRuleIsEmailForwardingTestMessageIsMessageIdFromJobClosure(messageId)
            )
        } else false

        // Looks for a bounce only when the message is an auto-reply of type multipart/report and
        // neither direct route matched. The visitor scans its parts for the rule id or the job's
        // message id.
        val isFailedAutoReplyToTestForward =
            if (fetchedMessage.isAutoReply && fetchedMessage.message.isMimeType("multipart/report")
                && !isMessageIdFromJob && !isForwardTestHeader
            ) {
                val fullRuleId = "rule-${this.localId}"
                val visitor = FailedTestForwardMessagePartsVisitor(
                    fullRuleId,
                    checkConnectionJob?.messageId
                )

                message.traverseParts(visitor)

                if (visitor.messageIdInDSN || visitor.message != null) {
                    seenMessageFactory.filteredForwardingTest(fetchedMessage)
                    true.also {
                        checkConnectionJob?.let {
                            logger.info("Failed to deliver test-forward message. "
                                        + "Found autoreply with an error")

                            // Marks the job as failed and tells the job's author, naming the
                            // forwarding address; the author must be set on the job.
                            it.status =
                                "Failed to deliver forward message"
                            it.connectionStatus = XdMailboxForwardingConnectionStatus.FAILED_TO_DELIVER

                            getMailRuleContextSnapshot().to?.let { forwardedEmail ->
                                internalNotificationsSender.sendNotification(
                                    it.author!!,
                                    Localization.mailboxChannelForwardingDeliveryFailedTitle(),
                                    Localization.mailboxChannelForwardingDeliveryFailedBody(forwardedEmail),
                                    null,
                                    listOf("project" to project, "rule" to this)
                                )
                            }
                        }
                    }
                } else {
                    false
                }
            } else {
                false
            }

        // a message with an already seen Message-ID is not checked again
        if ((isForwardTestHeader || isMessageIdFromJob) && mailbox.findSeenMessage(fetchedMessage.id) == null) {

            val hasForwardSmtpHeaders =
                fetchedMessage.headerMatches(
                    message,
                    "Delivered-To"
                ) {
                    // A null login becomes empty text, which has no "@", so only a header value
                    // that is empty or begins with "@" can match.
                    val mailboxMail = mailbox.login ?: ""
                    val mailboxHasAt = mailboxMail.contains("@")

                    it.equals(mailboxMail, true) || !mailboxHasAt &&
                            it.substringBefore("@").equals(mailboxMail, true)
                }
                        ||
                        fetchedMessage.headerMatches(
                            message,
                            "X-Forwarded-To"
                        ) {
                            val mailboxMail = mailbox.login ?: ""
                            val mailboxHasAt = mailboxMail.contains("@")

                            it.equals(mailboxMail, true) || !mailboxHasAt &&
                                    it.substringBefore("@").equals(mailboxMail, true)
                        }
                        ||
                        listOf(
                            "X-Forwarded-For",
                            "Resent-From",
                            "X-ResentFrom",
                            "ResentFrom"
                        ).any {
                            fetchedMessage.headerMatches(
                                message,
                                it,
                                XdMailboxRuleIsEmailForwardingTestMessageHasForwardSmtpHeadersClosure
                            )
                        }

            // Confirmed forwarding: the job is marked SUCCESS, and its author is notified when the
            // snapshot holds a forwarding address.
            if (hasForwardSmtpHeaders) {
                checkConnectionJob?.let {
                    it.status = "Forward message received"
                    it.connectionStatus =
                        XdMailboxForwardingConnectionStatus.SUCCESS

                    getMailRuleContextSnapshot().to?.let { forwardedEmail ->
                        logger.info("Test forward message successfully received ($forwardedEmail)")

                        internalNotificationsSender.sendNotification(
                            it.author!!,
                            Localization.mailboxChannelSuccessTitle(),
                            Localization.mailboxChannelForwardingCompleted(forwardedEmail),
                            null,
                            listOf("project" to project, "rule" to this)
                        )
                    }
                }
            } else {
                // The test message is still recognised and filtered below; only the job status is
                // left unchanged.
                logger.info(
                    "Received test forward message but failed to check if it was actually forwarded"
                )
            }
        }

        // Every route that matched records the message as a seen forwarding test, whether or not
        // the Message-ID had been seen before.
        if (isForwardTestHeader || isMessageIdFromJob || isFailedAutoReplyToTestForward) {
            seenMessageFactory.filteredForwardingTest(fetchedMessage)
        }
        return isForwardTestHeader || isMessageIdFromJob || isFailedAutoReplyToTestForward
    }

    /**
     * Example: created at 1000 and received at 900 gives true when fetchOldEmails is false; a
     * message received at 1000 or later is kept.
     */
    private fun isTooOld(message: FetchedMessage) =
        !fetchOldEmails && message.receivedDate < created


    /**
     * TO, CC and BCC are combined, and a missing list counts as empty.
     */
    private fun matchesTo(m: Message): Boolean {
        val recipients = (
                m.getRecipients(Message.RecipientType.TO) ?: emptyArray()) +
                (m.getRecipients(
                    Message.RecipientType.CC
                ) ?: emptyArray()) +
                (m.getRecipients(Message.RecipientType.BCC)
                    ?: emptyArray())
        // A blank filter accepts every message. Otherwise one recipient must equal the trimmed
        // filter, ignoring case; only the filter is trimmed, and each recipient is assumed to be
        // an InternetAddress.
        return getMailRuleContextSnapshot().to.isNullOrBlank() || recipients.any {
            val address = (it as InternetAddress).address
            logger.debug(getMailboxContext().debugString + "Checking recipient <$address> against the filter <${getMailRuleContextSnapshot().to}>")
            address.equals(getMailRuleContextSnapshot().to?.trim(), ignoreCase = true)
        }
    }


    /**
     * Tries three sources in priority order and returns the first hit. First, issues of already
     * seen related messages, skipping deleted issues. Next, issue ids hidden in message ids. Last,
     * a lookup across the rule's project and then other projects.
     */
    private fun findAssociatedIssue(message: FetchedMessage): XdIssue? {
        // The message's own id is included, and duplicates are removed so each id is looked up
        // once.
        val allMessageIds = (message.relatedIds.looselyRelated + message.id).distinct()

        // an issue of an already seen related message
        allMessageIds.forEach { id ->
            val fromSeenMessageId =
                seenMessageFactory
                    .findRelatedMessage(id)
                    ?.issue
                    ?.takeIf { !it.deleted }

            if (fromSeenMessageId != null) {
                return fromSeenMessageId
            }
        }

        // an issue whose ID is the local part of a related message ID
        allMessageIds.forEach { id ->
            val revealedId = id.split("@").firstOrNull()

            // Uses the text before "@"; for a message id "ABC-12@host" it looks up issue "ABC-12",
            // but only if the text fits the issue id pattern.
            val fromStrangeMessageId = if (revealedId != null) {
                val fromTodoist = revealedId.takeIf { issueByIdProvider.matchesIdPattern(it) }
                    ?.let { issueByIdProvider.getIssueById(it) }
                fromTodoist
            } else {
                null
            }

            if (fromStrangeMessageId != null) {
                return fromStrangeMessageId
            }
        }

        // The sequence is lazy, so the rule's project is tried first and later projects are
        // queried only until the closure returns an issue.
        return (sequenceOf(project) + XdProject.all()
            .filter(XdMailboxRuleFindAssociatedIssueProjectsClosure).asSequence())
            .map(XdMailboxRuleFindAssociatedIssueClosure(message))
            .filterNotNull()
            .firstOrNull()
    }


    /**
     * No filter in the snapshot means nothing is filtered here.
     */
    private fun isFilteredMessage(message: FetchedMessage): Boolean {
        val filter = getMailRuleContextSnapshot().mailFilter
        return filter?.matches(message) ?: false
    }


    /**
     * True if the Message-ID is recognised by messageIdUtils or an X-YouTrack-Issue header is
     * present; a header-reading error counts as not a notification.
     */
    private fun isYoutrackNotification(message: FetchedMessage) =
        try {
            val isMessageIdFound = message.message.getMessageId()?.let {
                messageIdUtils.isYoutrackObsoleteMessageId(it)
            } ?: false
            val issueIdHeaderFound = message.message.getHeader("X-YouTrack-Issue") != null
            isMessageIdFound || issueIdHeaderFound
        } catch (e: MessagingException) {
            false
        }


    /**
     * True if any X-YouTrack-Host value is in the collection the closure returns. That collection
     * is fetched in a read-only transaction for each header value, and a missing header gives
     * false.
     */
    private fun isFromThisServer(message: FetchedMessage): Boolean {
        return message.message.getHeader("X-YouTrack-Host")?.any {
            transactionalReadonly(XdMailboxRuleIsFromThisServerClosure)!!.contains(it)
        } ?: false
    }

    /**
     * This helper and the recording helpers below each run their closure in a transaction, so each
     * outcome is stored independently of the caller's work.
     */
    private fun unresolvedAuthor(message: FetchedMessage) {
        transactional { XdMailboxRuleUnresolvedAuthorClosure(message, this)(it) }
    }

    private fun bannedAuthor(message: FetchedMessage, author: XdUser) {
        transactional { XdMailboxRuleBannedAuthorClosure(message, author, this)(it) }
    }

    /**
     * Public because processMessage also calls it, outside doProcessMessage, for messages without
     * an id and for failures while processing.
     */
    fun invalidEmailFormat(message: FetchedMessage, e: MessagingException?) {
        transactional { XdMailboxRuleInvalidEmailFormatClosure(message, this, e)(it) }
    }

    private fun noPermissionsToCreateIssue(
        message: FetchedMessage,
        author: XdUser,
        project: XdProject
    ) {
        transactional { XdMailboxRuleNoPermissionsToCreateIssueClosure(message, author, this, project)(it) }
    }

    /**
     * Only notifies and logs; the caller then goes on to try issue creation.
     */
    private fun noPermissionsToCreateComment(
        message: FetchedMessage,
        author: XdUser,
        issue: XdIssue,
        project: XdProject
    ) {
        transactional {
            mailboxSystemNotificationService.notifyResolvedUserHasNoRightsToCreateComment(
                this@XdMailboxRule,
                issue,
                message
            )

            logger.warn(
                getDebugInfo(message) + " -X message author [" + author.login
                        + "] has no permission to create comment in project ["
                        + project.name + "]"
            )
        }
    }

    private fun registerRecipientFilteredMessage(message: FetchedMessage) {
        transactional { XdMailboxRuleRegisterRecipientFilteredMessageClosure(message, this)(it) }
    }

    private fun registerTooOldMessage(message: FetchedMessage) {
        transactional { XdMailboxRuleRegisterTooOldMessageClosure(message, this)(it) }
    }

    private fun registerFilteredMessage(message: FetchedMessage) {
        transactional { XdMailboxRuleRegisterFilteredMessageClosure(message, this)(it) }
    }

    private fun registerSpamMessage(message: FetchedMessage) {
        transactional { XdMailboxRuleRegisterSpamMessageClosure(message, this)(it) }
    }

    private fun attachAutoReply(message: FetchedMessage, issue: XdIssue) {
        transactional { XdMailboxRuleAttachAutoReplyClosure(message, issue, this)(it) }
    }

    private fun attachYoutrackNotification(message: FetchedMessage, issue: XdIssue?) {
        transactional { XdMailboxRuleAttachYoutrackNotificationClosure(message, issue, this)(it) }
    }

    /**
     * Prefixes the message's debug text with the mailbox context, so log lines show which mailbox
     * the message came from.
     */
    fun getDebugInfo(message: FetchedMessage) = "${getMailboxContext().debugString}[Message] ${message.toDebugString()}"

    /**
     * Runs a new query on every access and returns the last job for this rule in the closure's
     * sort order, or null if there is none; callers that read it several times query it each time.
     */
    val checkConnectionJob
        get(): XdCheckMailboxForwardingJob? {
            return XdCheckMailboxForwardingJob.filter {
                it.mailrule eq this@XdMailboxRule
            }.sortedBy(XdMailboxRuleCheckConnectionJobClosure).lastOrNull()
        }
}
