/*
 * Drops incoming attachments whose bytes already exist on the issue. Candidates are first narrowed
 * to existing attachments of equal size, and only those are compared stream to stream. On a match,
 * the existing attachment takes the new content id and the incoming one is deleted. Unmatched or
 * unreadable attachments are returned.
 */
package jetbrains.youtrack.mailbox.fetch

import java.io.IOException

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.attachments

import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toList

import mu.KLogging

import org.apache.commons.io.IOUtils

/**
 * Avoids duplicating issue attachments: an incoming attachment whose size and content
 * match an attachment already present on the issue is dropped.
 */
class DuplicateAttachmentsFilter(private val issue: XdIssue) {
    companion object : KLogging()

    fun filterOutDuplicates(incomingAttachments: List<XdIssueAttachment>): List<XdIssueAttachment> {
        /**
         * With no existing attachments nothing can match, so the input list is returned unchanged.
         */
        if (issue.attachments.isEmpty) return incomingAttachments

        val result = mutableListOf<XdIssueAttachment>()
        val existingAttachments = issue.attachments.toList()

        incomingAttachments.forEach { attachment ->
            try {
                val contentMatching = existingAttachments.filter {
                    attachment.size == it.size
                }.firstOrNull {
                    // The nested result is compared to true, so a null result counts as no match;
                    // the first same-size attachment with equal bytes wins.
                    attachment.withContent { newContent ->
                        it.withContent { oldContent ->
                            IOUtils.contentEquals(newContent, oldContent)
                        }
                    } == true
                }
                if (contentMatching != null) {
                    logger.info("Skipping attachment duplicate [${attachment.name}] for issue ${issue.idReadable}")
                    // The kept attachment takes over the new content id before the duplicate is
                    // deleted.
                    contentMatching.contentId = attachment.contentId
                    attachment.delete()
                } else result.add(attachment)
            } catch (e: IOException) {
                // If reading fails, the attachment is kept rather than dropped.
                logger.warn("", e)
                result.add(attachment)
            }
        }


        return result
    }
}
