/*
 * Walks a mail store's folder tree depth-first, handing each message to a caller-supplied job and
 * reporting progress and errors through the mailbox status. The public foreachMessage resolves a
 * starting folder. The recursive private overload then processes that folder's own messages before
 * descending into its subfolders. One counter of accepted messages and the cancellation callback
 * are checked before each folder, subfolder and message, so the walk stops at fetchLimit or on
 * cancellation. Errors in one folder are recorded on the mailbox, and the walk carries on with the
 * next folders.
 */
package jetbrains.youtrack.mailbox.fetch

import javax.mail.FetchProfile
import javax.mail.Folder
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Store

import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.youtrack.mailbox.persistence.XdMailbox

import mu.KLogging

class EmailFetcher(
    val mailbox: XdMailbox,
    val store: Store,
    val fetchLimit: Int,
    val isCanceled: () -> Boolean
) {
    companion object : KLogging() {
        const val DEFAULT_FOLDER_NAME = "INBOX"
    }

    /**
     * Counts messages across all folders for which the job returned true. It is never reset, so
     * repeated calls on one instance share the same limit.
     */
    private var fetched = 0

    /**
     * A null or empty folderName means the store's default folder. If no folder can be resolved,
     * the job is never called.
     */
    fun foreachMessage(folderName: String?, readonly: Boolean, job: (message: Message) -> Boolean) {
        resolveFolder(folderName)?.let {
            foreachMessage(it, readonly, job)
        }
    }

    /**
     * The folder's own messages come before its subfolders, so a limit reached in a parent folder
     * leaves the subfolders unvisited.
     */
    private fun foreachMessage(folder: Folder, readonly: Boolean, job: (message: Message) -> Boolean) {
        if (!fetchMustBeStopped()) {
            foreachImmediateMessage(folder, readonly, job)
        }
        if (!fetchMustBeStopped()) {
            foreachSubfolderMessage(folder, readonly, job)
        }
    }

    private fun foreachSubfolderMessage(folder: Folder, readonly: Boolean, job: (message: Message) -> Boolean) {
        try {
            // Folders whose type lacks the HOLDS_FOLDERS bit cannot have subfolders and are
            // skipped.
            if ((folder.type and Folder.HOLDS_FOLDERS) == 0) return

            for (subFolder in folder.list()) {
                if (fetchMustBeStopped()) return
                foreachMessage(subFolder, readonly, job)
            }
        } catch (e: MessagingException) {
            // Only a failure reading this folder's type or listing its children lands here, since
            // nested folders catch their own errors. It abandons the remaining siblings but not
            // the rest of the walk.
            mailbox.updateStatusError(LocalizationObject("EmailFetcher.Can_t_iterate_over_subfolders_of", arrayOf(folder.fullName ?: "")), e)
        }
    }

    private fun foreachImmediateMessage(folder: Folder, readonly: Boolean, job: (message: Message) -> Boolean) {
        val folderName = folder.fullName ?: ""
        var fetchedCount = 0
        mailbox.updateStatus(LocalizationObject("EmailFetcher.Processing_folder", arrayOf(folderName)), null)
        try {

            // Folders that only hold subfolders are never opened and report 0 processed messages.
            if ((folder.type and Folder.HOLDS_MESSAGES) != 0) {
                openFolder(folder, readonly)

                val messages = fetchMessages(folder)
                for (message in messages) {
                    // The loop still runs over every fetched message after a stop, but skips the
                    // job. If fetchLimit is 10 and fetched reaches 10 on some message, all later
                    // messages are passed over.
                    if (!fetchMustBeStopped() && folder.isOpen) {
                        // Only messages the job accepts count toward the limit, so rejected
                        // messages never use it up.
                        if (job(message)) {
                            fetchedCount++
                            fetched++
                        }
                    }
                }
            }
        } catch (e: MessagingException) {
            mailbox.updateStatusError(LocalizationObject("EmailFetcher.Failed_to_process_folder", arrayOf(folderName)), e)
        } catch (e: Throwable) {
            // The status shows only the exception message, while the log keeps the full stack
            // trace.
            mailbox.updateStatusError(LocalizationObject("EmailFetcher.Failed_to_process_mailbox_folder_{0}", arrayOf(e.message)), null)
            logger.error("${mailbox.debugString}Failed to process folder $folderName", e)
        } finally {
            // with READ_WRITE access the messages that were supposed to be deleted
            // must be expunged by an explicit close of the folder.
            if (folder.isOpen) {
                try {
                    folder.close(!readonly)
                } catch (e: Exception) {
                    // A failed close is only logged, so the Processed status below is still set.
                    logger.error("${mailbox.debugString}Can't close folder")
                    logger.trace("", e)
                }
            }
        }
        // This also runs after a caught error and reports how many messages were accepted before
        // the failure.
        mailbox.updateStatus(LocalizationObject("EmailFetcher.Processed", arrayOf(fetchedCount, folderName)), null)
    }

    private fun resolveFolder(folderName: String?): Folder? {
        // Placeholder used only in status texts when no folder name is given.
        val visibleName = folderName ?: "<default>"

        mailbox.updateStatus(LocalizationObject("EmailFetcher.Resolving_folder", arrayOf(visibleName)), null)

        var folder: Folder? = null
        try {
            if (folderName.isNullOrEmpty()) {
                folder = store.defaultFolder
                if (folder == null) {
                    // Falls back to INBOX when the store returns no default folder.
                    logger.error("${mailbox.debugString}Failed to get default folder. Will try to get $DEFAULT_FOLDER_NAME")
                    folder = store.getFolder(DEFAULT_FOLDER_NAME)
                }
            } else {
                folder = store.getFolder(folderName)
            }
        } catch (e: MessagingException) {
            // The folder stays null after this, so the check below records a second error.
            mailbox.updateStatusError(getCantResolveFolderText(visibleName), e)
        }
        if (folder == null) {
            mailbox.updateStatusError(getCantResolveFolderText(visibleName))
        }
        return folder
    }

    /**
     * If opening READ_WRITE fails, READ_ONLY is tried. If that also fails, the exception reaches
     * the caller's catch.
     */
    private fun openFolder(folder: Folder, readonly: Boolean) {
        if (readonly) {
            folder.open(Folder.READ_ONLY)
        } else {
            try {
                folder.open(Folder.READ_WRITE)
            } catch (ex: MessagingException) {
                logger.error("${mailbox.debugString}Error open on read-write access. Will try to open on readOnly", ex)
                folder.open(Folder.READ_ONLY)
            }
        }
    }

    /**
     * Bulk-fetches the envelope and the listed headers for all messages at once, instead of
     * loading them one message at a time when the job reads them.
     */
    private fun fetchMessages(folder: Folder): Array<Message> {
        val messages = folder.messages

        val fetchProfile = FetchProfile()
        fetchProfile.apply {
            add(FetchProfile.Item.ENVELOPE)
            add("Message-ID")
            add("In-Reply-To")
            add("References")
            add("Auto-Submitted")
            add("X-Autoreply")
            add("X-Autorespond")
            add("X-Autogenerated")
            add("X-FC-MachineGenerated")
            add("X-POST-MessageClass")
            add("Delivered-To")
            add("Content-Type")
            add("From")
            add("Precedence")
            add("X-Precedence")
            add("Subject")
        }

        folder.fetch(messages, fetchProfile)
        return messages
    }

    /**
     * Uses >=, so a fetchLimit of 0 or less lets no message be processed.
     */
    private fun fetchMustBeStopped() = isCanceled() || (fetched >= fetchLimit)

    private fun getCantResolveFolderText(visibleName: String) = LocalizationObject("EmailFetcher.Can_t_resolve_folder", arrayOf(visibleName))
}
