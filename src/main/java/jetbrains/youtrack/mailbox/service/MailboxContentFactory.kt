/*
 * Turns a fetched mail message into either a new issue or a comment on an existing issue, as
 * directed by a mailbox rule. Both public entry points run under the message author as temporary
 * server principal, while rule commands and spam tagging switch to the mailbox user for their own
 * scope. Each path builds the entity, rewrites inline image references in the body into markdown
 * image links, applies the rule's command, records the outcome through seenMessageFactory and
 * flushes. Command errors and workflow-originated flush exceptions lead to revert() and a false
 * return, with a failure notification only if the message's stored status differs; success logs
 * statistics and sends a confirmation.
 */
package jetbrains.youtrack.mailbox.service

import java.util.regex.Matcher
import java.util.regex.Pattern

import javax.mail.Message

import jetbrains.charisma.customfields.plugin.RequiredFieldsCheckingHandler
import jetbrains.charisma.service.userService
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.core.color.IndexedPallet
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.mailbox.Localization
import jetbrains.youtrack.mailbox.mailboxContext
import jetbrains.youtrack.mailbox.fetch.DuplicateAttachmentsFilter
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import jetbrains.youtrack.mailbox.fetch.contentId
import jetbrains.youtrack.mailbox.fetch.originalName
import jetbrains.youtrack.mailbox.notifications.mailboxConfirmationNotificationService
import jetbrains.youtrack.mailbox.notifications.mailboxSystemNotificationService
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.persistence.XdMailboxUser
import jetbrains.youtrack.mailbox.persistence.XdSeenMessageStatus
import jetbrains.youtrack.mailbox.persistence.XdSpamFilterMode
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.persistent.attachment.addAttachment
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList

import mu.KLogging

import org.springframework.stereotype.Service

@Service
class MailboxContentFactory {

    /**
     * Returns true only after the issue has been flushed; the finally block unsets the temporary
     * principal even when doCreateIssue throws.
     */
    fun createIssue(rule: XdMailboxRule, author: XdUser, password: String?, message: FetchedMessage): Boolean {
        try {
            principalManager.setTemporaryServerPrincipal(author)
            return doCreateIssue(rule, author, password, message)
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }


    /**
     * Same principal handling as createIssue; true means a comment was created and flushed.
     */
    fun createComment(rule: XdMailboxRule, author: XdUser, password: String?, issue: XdIssue, message: FetchedMessage): Boolean {
        try {
            principalManager.setTemporaryServerPrincipal(author)
            return doCreateComment(rule, author, password, issue, message)
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    private fun doCreateIssue(rule: XdMailboxRule, author: XdUser, password: String?, message: FetchedMessage): Boolean {
        val issue = XdIssue.new(author, rule.project, false, MailboxContentFactoryDoCreateIssueIssueClosure(rule))
        if (rule.originalTimestamps) {
            issue.created = Math.min(issue.created, message.receivedDate)
            issue.updated = Math.min(issue.created, message.receivedDate)
        }
        // isBlank() also treats a whitespace-only subject as missing, so the summary falls back to
        // the localized text built from the author's full name.
        issue.summary = if (message.subject.isBlank()) Localization.summaryIssueFrom.invoke(author.fullName) else message.subject

        // A null body becomes "" so the attachment rewriting below always has a string to work on.
        var textBody = message.getBody(rule.plainTextDescription) ?: ""

        // An empty set is passed here, whereas doCreateComment passes the names of the issue's
        // existing attachments.
        val attachmentsVisitor = message.getAttachments(setOf<String>())
        for (attachment in attachmentsVisitor.attachments) {
            addAttachment(issue, attachment)
            // The body is rewritten once per attachment, so each attachment's references get
            // replaced in turn.
            textBody = replaceAttachRefs(textBody, attachment)
        }
        issue.description = textBody

        // add link (relates to) for issues within this project
        rule.project.issues.filter(MailboxContentFactoryDoCreateIssueLinkedIssueClosure(issue)).exclude(issue).firstOrNull()?.let { linkedIssue ->
            val commandList = commandService.parse("relates to " + linkedIssue.idReadable, issue)
            // A parse error only skips the link with a warning; issue creation continues. At most
            // one issue, other than the new one, is linked.
            if (commandList.hasErrors()) {
                logger.warn(rule.getDebugInfo(message) + " couldn't create link between " +
                        issue.idReadable + " and " + linkedIssue.idReadable)
            } else {
                commandList.execute(false)
            }
        }

        // Spam tagging needs both a non-empty X-YT-Quarantine header and the MARK_TICKETS mode;
        // see isSuspicious.
        if (rule.isSuspicious(message)) {
            // tag the issue as spam on behalf of the mailbox user
            val mailboxUser = XdMailboxUser.get()
            try {
                principalManager.setTemporaryServerPrincipal(mailboxUser)
                findOrCreateSpamTag().tagIssue(issue)
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
        }

        // The command runs after the issue is built, so it sees the description, attachments and
        // link. On errors, revert() is called before the failure is recorded and flushed.
        if (!rule.newIssueCommand.isNullOrEmpty()) {
            val commandList = applyCommand(rule.newIssueCommand!!, issue, message)
            if (commandList.hasErrors()) {
                revert()
                logger.warn(rule.getDebugInfo(message) + " -X didn't create issue. Failed to apply command [" + rule.newIssueCommand + "].")
                // Skips the failure record and notification when this message already has
                // COMMAND_FAILED, so repeated fetches of the same failing message do not resend
                // it.
                if (message.shouldNotifyAbout(XdSeenMessageStatus.COMMAND_FAILED)) {
                    seenMessageFactory.commandFailed(message)
                    mailboxSystemNotificationService.notifyCantExecuteCommand(rule, commandList, message)
                    flush()
                }
                return false
            }
        }

        // The seen-message record is written before the flush below, so it is flushed together
        // with the issue.
        seenMessageFactory.issueCreated(message, issue, rule.isSuspicious(message))

        try {
            RequiredFieldsCheckingHandler.ignoreRequiredFields()
            flush()
        } catch (e: Exception) {
            // Only exceptions whose stack trace or cause chain contains workflow engine frames end
            // as a false return; any other exception propagates to the caller.
            if (e.getComesFromWorkflow()) {
                logger.warn(rule.getDebugInfo(message) + " -X didn't create issue due to a workflow error")
                revert()
                if (message.shouldNotifyAbout(XdSeenMessageStatus.WORKFLOW_FAILED)) {
                    seenMessageFactory.workflowFailed(message)
                    mailboxSystemNotificationService.notifyBadWorkflow(rule, e)
                    flush()
                }
                return false
            } else {
                throw e
            }
        }

        statisticsService.logServerEvent(ServiceLocator.getBean("createdIssue") as StatisticsProvider)
        logger.info(rule.getDebugInfo(message) + " -> created issue " + issue.idReadable)

        // textBody is the description after attachment references were rewritten.
        mailboxConfirmationNotificationService.notifyAboutIssue(rule, issue, author, password, message, textBody)

        flush()
        return true
    }

    /**
     * In any spam filter mode other than MARK_TICKETS this is false, whatever the header holds.
     */
    private fun XdMailboxRule.isSuspicious(message: FetchedMessage) = !message.message.getHeader("X-YT-Quarantine").isNullOrEmpty() &&
            spamFilterMode == XdSpamFilterMode.MARK_TICKETS


    private fun doCreateComment(rule: XdMailboxRule, author: XdUser, password: String?, issue: XdIssue, message: FetchedMessage): Boolean {
        // A null stripped body becomes "", so an empty message can still reach the empty-content
        // branch at the end.
        var textBody = message.getStrippedTextBody(message.getFromEmails(rule.to), rule.plainTextDescription) ?: ""
        val builder = StringBuilder()

        // A heading is added only when the subject does not end with the issue summary: "Re:
        // Printer broken" on an issue titled "Printer broken" adds none. The !! throws if the
        // summary is null.
        if (message.subject.isNotBlank() && !message.subject.endsWith(issue.summary!!)) {
            builder.append("## ").append(message.subject).append("\n")
        }

        // add all previous and new attachments to the markdown text
        val visitor = message.getAttachments(issue.attachments.toList().map { it.name }.toSet())
        // Only the non-duplicate new attachments are attached to the comment, but references are
        // rewritten against both these and the issue's existing attachments, so inline links to an
        // already attached file still resolve.
        val attachments = DuplicateAttachmentsFilter(issue).filterOutDuplicates(visitor.attachments)
        for (attach in (attachments + issue.attachments.toList())) {
            textBody = replaceAttachRefs(textBody, attach)
        }
        builder.append(textBody)
        // An empty builder means no heading and an empty body; that case reverts, reports an
        // invalid email format and returns false.
        if (builder.isNotEmpty()) {
            val newComment = XdIssueComment.new(builder.toString(), issue, author)
            if (rule.originalTimestamps) {
                newComment.created = Math.min(message.receivedDate, newComment.created)
            }
            for (attachment in attachments) {
                newComment.addAttachment(attachment)
            }

            // The previous status is read before the command runs and before any revert.
            val notifyAboutCommandFailure = message.shouldNotifyAbout(XdSeenMessageStatus.COMMAND_FAILED)

            // "== false" means the command is neither null nor empty.
            if (rule.newCommentCommand.isNullOrEmpty() == false) {
                val commandList = applyCommand(rule.newCommentCommand!!, issue, message)
                if (commandList.hasErrors()) {
                    revert()
                    logger.warn("${rule.getDebugInfo(message)} -X didn't create comment. Failed to apply command [${rule.newCommentCommand}] to issue ${issue.idReadable}")
                    if (notifyAboutCommandFailure) {
                        seenMessageFactory.commandFailed(message)
                        mailboxSystemNotificationService.notifyCantExecuteCommand(rule, commandList, message)
                        flush()
                    }
                    return false
                }
            }

            // Unlike the issue path, updated is set to the receive time directly, not to the
            // smaller of the two values.
            if (rule.originalTimestamps) {
                issue.updated = message.receivedDate
            }
            seenMessageFactory.commentCreated(
                message,
                newComment,
                rule.isSuspicious(message)
            )

            try {
                flush()
            } catch (e: Exception) {
                if (e.getComesFromWorkflow()) {
                    logger.warn(rule.getDebugInfo(message) + " -X didn't create issue comment due to a workflow error")
                    revert()
                    if (message.shouldNotifyAbout(XdSeenMessageStatus.WORKFLOW_FAILED)) {
                        seenMessageFactory.workflowFailed(message)
                        mailboxSystemNotificationService.notifyBadWorkflow(rule, e)
                        flush()
                    }
                    return false
                } else {
                    throw e
                }
            }

            statisticsService.logServerEvent(ServiceLocator.getBean("createdComment") as StatisticsProvider)

            logger.info(rule.getDebugInfo(message) + " -> created comment in issue " + issue.idReadable)

            mailboxConfirmationNotificationService.notifyAboutComment(rule, newComment, author, password, message, textBody)

            flush()
            return true
        } else {
            // Nothing was created on this path, yet revert() still runs before the rule reports
            // the invalid format.
            revert()
            rule.invalidEmailFormat(message, null)
            return false
        }
    }

    /**
     * Changes only image attachments; any other attachment returns the text unchanged.
     */
    private fun replaceAttachRefs(text: String, attachment: XdIssueAttachment): String {
        var result = text
        val fileName = attachment.name
        // The name is spliced between \Q and \E below, so a name containing "\E" would end the
        // literal quoting early; such names are left unreplaced.
        if (fileName.indexOf("\\E") < 0) {
            if (attachment.isImage) {
                val contentId = attachment.contentId
                if (contentId != null) {
                    if (!contentId.isEmpty()) {
                        // Replaces every case-insensitive occurrence, with or without brackets:
                        // "[cid:abc1]" and "cid:ABC1" both become "![](photo.png)" for content id
                        // abc1 and name photo.png.
                        val cidPattern = Pattern.compile("\\[?cid:" + Pattern.quote(contentId) + "]?", Pattern.CASE_INSENSITIVE)
                        val cidMatcher = cidPattern.matcher(result)
                        result = cidMatcher.replaceAll("![](" + Matcher.quoteReplacement(fileName) + ")")
                    }
                }
                // Looks for "[image: photo.png]" by the stored name first and falls back to the
                // attachment's original name when that finds nothing.
                var pattern = Pattern.compile("\\[image:\\s*\\Q" + fileName + "\\E]", Pattern.CASE_INSENSITIVE)
                var matcher = pattern.matcher(result)
                if (!matcher.find()) {
                    pattern = Pattern.compile("\\[image:\\s*\\Q" + attachment.originalName + "\\E]", Pattern.CASE_INSENSITIVE)
                    matcher = pattern.matcher(result)
                }
                // replaceFirst resets the matcher, so the earlier find() does not change which
                // match is replaced; only the first occurrence is rewritten.
                result = matcher.replaceFirst("![](" + Matcher.quoteReplacement(fileName) + ")")
            }
        }
        return result
    }

    /**
     * True when there is no mailbox, no seen record or a different stored status, so only an
     * identical repeated failure is silenced.
     */
    private fun FetchedMessage.shouldNotifyAbout(status: XdSeenMessageStatus): Boolean {
        // do not send email if issue failed to create and notification about this type of error has already sent
        val previousMessageStatus = mailboxContext.mailbox?.findSeenMessage(id)?.status
        return previousMessageStatus != status
    }

    /**
     * Placeholders are expanded, then the command is parsed and executed as the mailbox user; the
     * list is returned so callers can check hasErrors().
     */
    private fun applyCommand(commandText: String, issue: XdIssue, message: FetchedMessage): ICommandList {
        // A null fromName falls back to the sender address; each placeholder is replaced wherever
        // it occurs in the command text.
        val expandedCommand = commandText
                .replaceVariable(FROM_VARIABLE, message.fromEmail)
                .replaceVariable(FROM_USERNAME_VARIABLE, message.fromName ?: message.fromEmail)
                .replaceVariable(REPLY_TO_VARIABLE, message.replyTo)
                .replaceVariable(TO_VARIABLE, message.getRecipients(Message.RecipientType.TO))
                .replaceVariable(CC_VARIABLE, message.getRecipients(Message.RecipientType.CC))
                .replaceVariable(BCC_VARIABLE, message.getRecipients(Message.RecipientType.BCC))

        val mailboxUser = XdMailboxUser.get()
        try {
            principalManager.setTemporaryServerPrincipal(mailboxUser)
            val commandList = commandService.parse(expandedCommand, issue)
            commandList.execute(false)
            return commandList
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }


    /**
     * Plain literal replacement of every occurrence, no regex. Quotes are escaped so an inserted
     * value cannot end a quoted string in the command: Jane "JD" Doe becomes Jane \"JD\" Doe.
     */
    private fun String.replaceVariable(variable: String, replacement: String): String {
        // escape double quotes in the inserted value
        val escapedReplacement = replacement.replace("\"", "\\\"")

        return replace(variable, escapedReplacement)

    }


    /**
     * Checks every frame of this throwable, then walks the cause chain recursively; a frame from
     * either prefix anywhere in the chain makes it true.
     */
    private fun Throwable.getComesFromWorkflow(): Boolean {
        // it is definitely from workflow when the following prefixes appear in stacktrace
        val found = this.stackTrace.any { (it.className.startsWith("com.oracle.truffle") || it.className.startsWith("org.graalvm")) }
        return found || this.cause?.getComesFromWorkflow() ?: false
    }

    /**
     * Looks up or creates the "spam" tag owned by the root user; only a newly created tag gets
     * read access for all users and the palette color, so settings of an existing tag stay as they
     * are.
     */
    private fun findOrCreateSpamTag() = XdIssueTag.findOrCreate(userService.root, "spam")!!.also { tag ->
        if (tag.isNew) {
            tag.permittedReadUserGroups.add(xdAllUsersGroup)
            tag.cssClass = IndexedPallet.C20.index
        }
    }

    /**
     * The escaped "\$" keeps these as literal "${...}" placeholder text rather than Kotlin string
     * templates.
     */
    companion object : KLogging() {
        const val FROM_VARIABLE = "\${from}"
        const val FROM_USERNAME_VARIABLE = "\${from name}"
        const val REPLY_TO_VARIABLE = "\${reply-to}"
        const val TO_VARIABLE = "\${to}"
        const val CC_VARIABLE = "\${cc}"
        const val BCC_VARIABLE = "\${bcc}"
    }
}
