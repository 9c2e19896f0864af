package jetbrains.youtrack.mailbox.fetch;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities for auxiliary headers of a message, such as messageID or reference IDs.
 */
public class MessageIdUtils {

    protected static Log log = LogFactory.getLog(MessageIdUtils.class);

    /**
     * Return the unique identifier in mailbox of this message.
     * The ID string stands in angle brackets, which are stripped.
     *
     * @param message A message object
     * @return ID string or null if message has no ID
     * @throws javax.mail.FolderClosedException in case folder with this message closes.
     */
    public static String getMessageId(Message message) throws FolderClosedException {
        String id = null;
        try {
            if (message == null) {
                return id;
            }
            String[] idHeader = message.getHeader(EmailHeader.MESSAGE_ID);
            if (idHeader != null && idHeader.length > 0) {
                id = idHeader[0];
                // Takes only the first header value and drops its first and last characters
                // without checking that they are brackets, e.g. "<abc@host>" becomes "abc@host".
                id = StringUtils.substring(id, 1, id.length() - 1);
            }
        } catch (FolderClosedException fce) {
            throw fce;
        } catch (MessagingException e) {
            // Any other read failure is logged and the method returns null.
            if (log.isWarnEnabled()) {
                log.warn("Can't get id", e);
            }
        }
        return id;
    }

    /**
     * Get related messages (through In-Reply-To and References headers).
     * Both In-Reply-To and References are handled in the same way.
     *
     * @param message Message to process
     * @return List IDs of messages related to input.
     * @throws MessagingException in case a header can't be read
     */
    public static Iterable<String> getRelatedMessagesId(Message message) throws MessagingException {
        // IDs from In-Reply-To come first, then those from References. Duplicates across the two
        // headers are kept.
        return Sequence.fromIterable(getRelatedIdHeaders(message, EmailHeader.IN_REPLY_TO)).concat(Sequence.fromIterable(getRelatedIdHeaders(message, EmailHeader.REFERENCES)));
    }

    private static Iterable<String> getRelatedIdHeaders(Message message, String headerName) throws MessagingException {
        final List<String> messageIds = ListSequence.fromList(new ArrayList<String>());
        // A missing header becomes "", which matches nothing, so the result is an empty list
        // rather than null.
        Matcher matcher = ANGLE_BRACKETED_PATTERN.matcher(getFirstHeader(message, headerName));
        while (matcher.find()) {
            ListSequence.fromList(messageIds).addElement(matcher.group(1));
        }
        return messageIds;
    }

    private static String getFirstHeader(Message message, String headerName) throws MessagingException {
        String[] relatedIds = message.getHeader(headerName);
        return (relatedIds != null && relatedIds.length > 0 ? relatedIds[0] : "");
    }

    /**
     * Captures the text inside each pair of angle brackets, e.g. "<a@x> <b@y>" gives "a@x" and
     * "b@y". Empty brackets "<>" are not matched.
     */
    private static Pattern ANGLE_BRACKETED_PATTERN = Pattern.compile("<([^>]+)>", 0);
}
