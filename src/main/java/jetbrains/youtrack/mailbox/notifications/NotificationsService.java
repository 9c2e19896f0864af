/*
 * Declares the notifications sent while incoming mail is processed. Two report success, when a
 * message produced an issue or a comment. The rest report failures: the sender can't be resolved,
 * the resolved sender may not create issues, commands can't be executed, or a mailbox's cron
 * expression is invalid. Every method declares MessagingException.
 */
package jetbrains.youtrack.mailbox.notifications;

import javax.mail.MessagingException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NotificationsService {
    /**
     * The mailbox, stored message and created issue are required; the executed-commands text,
     * attachment holder and URL prefix may be null.
     */
    void notifyAboutIssue(@NotNull final Entity mailbox, @NotNull final Entity message, @Nullable final String executedCommandsList, @NotNull final Entity resultingIssue, @Nullable final FetchedMessage attachmentHolder, @Nullable final String urlPrefix) throws MessagingException;

    void notifyAboutComment(@NotNull final Entity mailbox, @NotNull final Entity message, @Nullable final String executedCommandsList, @NotNull final Entity resultingComment, @Nullable final FetchedMessage attachmentHolder, @Nullable final String urlPrefix) throws MessagingException;

    /**
     * The failure notices take the parsed FetchedMessage together with the target project, not a
     * stored message entity.
     */
    void notifyCantResolveUser(@NotNull final Entity mailbox, @NotNull final FetchedMessage message, @NotNull final Entity project) throws MessagingException;

    void notifyResolvedUserHasNoRightsToCreateIssue(@NotNull final Entity mailbox, @NotNull final FetchedMessage message, @NotNull final Entity sender, @NotNull final Entity project) throws MessagingException;

    void notifyCantExecuteCommand(@NotNull final ICommandList commands, @NotNull final Entity mailbox, @NotNull final FetchedMessage message, @NotNull final Entity project) throws MessagingException;

    void notifyCronExpressionIsInvalid(@NotNull Entity incomingMailbox) throws MessagingException;
}
