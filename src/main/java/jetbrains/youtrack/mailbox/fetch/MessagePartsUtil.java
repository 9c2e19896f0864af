package jetbrains.youtrack.mailbox.fetch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Message parsing and traversing
 */
public class MessagePartsUtil {

    protected static Log log = LogFactory.getLog(MessagePartsUtil.class);

    /**
     * Walks the part tree depth-first, handing text bodies and attachments to the visitor. An
     * IOException skips only the failing part and its subparts. A MessagingException aborts the
     * whole traversal.
     */
    public static void traverseParts(Message message, MessagePartsVisitor visitor) throws MessagingException {
        if (log.isInfoEnabled()) {
            log.info("Traverse message " + MessageIdUtils.getMessageId(message) + ", visitor: " + visitor.getClass().getSimpleName());
        }

        final List<Part> stack = ListSequence.fromList(new ArrayList<Part>());
        // The message itself is the root, since Message is a Part.
        ListSequence.fromList(stack).addElement(message);

        // Depth-first traversal of nested parts using an explicit stack
        while (ListSequence.fromList(stack).isNotEmpty()) {
            Part part = ListSequence.fromList(stack).removeLastElement();

            if (log.isDebugEnabled()) {
                log.debug("Visit part with mime-type: " + part.getContentType());
            }

            try {
                if (part.isMimeType(FetchedMessage.MIME_TEXT)) {
                    String disposition = part.getDisposition();
                    // Text with an attachment disposition is treated as a file, not as body text.
                    if ("attachment".equalsIgnoreCase(disposition)) {
                        visitor.visitAttachment(part);
                    } else if (part.isMimeType(FetchedMessage.TEXT_HTML)) {
                        // The cast relies on text parts yielding String content.
                        visitor.visitHtmlText((String) part.getContent());
                    } else if (part.isMimeType(FetchedMessage.TEXT_PLAIN)) {
                        visitor.visitPlainText((String) part.getContent());
                    } else {
                        // Fallback, assume this is an attachment
                        visitor.visitAttachment(part);
                    }
                } else if (part.isMimeType(FetchedMessage.MIME_MULTIPART)) {
                    // MimeMultipart is kind of wrapper for an array of parts
                    Multipart multipart = (Multipart) part.getContent();
                    // Sometimes we should process just a single subpart of provided multipart
                    // (as far as there is no notion of body)
                    Part attachmentSubpart = null;
                    // Scans backwards, so after the loop attachmentSubpart holds the lowest-index
                    // attachment subpart.
                    for (int i = multipart.getCount() - 1; i >= 0; i--) {
                        final Part subPart = multipart.getBodyPart(i);
                        if ("attachment".equalsIgnoreCase(subPart.getDisposition())) {
                            attachmentSubpart = subPart;
                        }
                    }
                    // Only multipart/alternative is collapsed. All its other subparts are dropped
                    // and never visited.
                    if (part.isMimeType(FetchedMessage.MIME_MULTIPART_ALTERNATIVE) && attachmentSubpart != null) {
                        // replace multipart with just its first subpart marked as attachment
                        ListSequence.fromList(stack).addElement(attachmentSubpart);
                    } else {
                        // Pushed in reverse, so subpart 0 is popped first and parts are visited in
                        // document order.
                        for (int i = multipart.getCount() - 1; i >= 0; i--) {
                            ListSequence.fromList(stack).addElement(multipart.getBodyPart(i));
                        }
                    }
                } else if (part.isMimeType(FetchedMessage.MESSAGE_RFC822)) {
                    // Process enclosed forwarded message in the same way.
                    ListSequence.fromList(stack).addElement((Part) part.getContent());
                } else {
                    // Otherwise, assume this is attachment
                    visitor.visitAttachment(part);
                }
            } catch (IOException e) {
                // this exception can be thrown by Part.getContent() in case of corrupted message part
                if (log.isWarnEnabled()) {
                    // The skipped part produces no visitor call, and traversal continues with the
                    // remaining stack.
                    log.warn("Ignored corrupted message part", e);
                }
            }
        }
    }
}
