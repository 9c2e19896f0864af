/*
 * Reads mail from an Office 365 mailbox as JavaMail messages through an Office365Api bean found by
 * name. iterator() runs in one read-only transaction: it gets an access token, resolves the folder
 * ids, lists message ids across those folders, then calls loadMessage and
 * maybeDeleteMessageFromMailbox for each id in that order. Ids for which loadMessage returns null
 * may be deleted on the server when deleteAfterFetch is set, and are left out of the result.
 */
package jetbrains.youtrack.mailbox.source.office365

import javax.mail.Message
import javax.mail.MessagingException

import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.mailbox.Localization
import jetbrains.youtrack.mailbox.mailboxContext
import jetbrains.youtrack.mailbox.fetch.messageId
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.service.SeenMessageCache
import jetbrains.youtrack.mailbox.service.messageCache
import jetbrains.youtrack.mailbox.service.statusRegistry
import jetbrains.youtrack.mailbox.source.EmailSource
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first

import mu.KLogging

class Office365EmailSource(
    val mailbox: XdMailbox,
    private val folderName: String?,
    private val deleteAfterFetch: Boolean
) : EmailSource {

    override fun iterator(): Iterator<Message> {
        // Iterable.filterNotNull builds a List, so every message is fetched and every deletion is
        // tried inside this transaction, before the caller gets the first element.
        val messages = transactionalReadonly {

            // Loading microsoft accessToken required to call the API
            val accessToken = handleMsOfficeAuth(mailbox)
            val cache = mailbox.messageCache
            val folders = loadFolders(accessToken)

            logger.debug("Found ${folders.size} sub folders with parent folder")

            try {
                // Loading message ids from provided folders (msId includes internetMessageId and message id)
                val messagesIdsNotFiltered = getOffice365Connector().getMessagesIds(accessToken, folders)

                logger.debug("Found ${messagesIdsNotFiltered.size} total messages")

                // Loading messages one by one, skipping those the cache does not return
                val lazyMessages = object : Iterable<Message?> {
                    override fun iterator(): Iterator<Message?> {
                        return object : Iterator<Message?> {
                            private val itr = messagesIdsNotFiltered.iterator()
                            override fun next(): Message? {
                                val msId = itr.next()
                                // Strips angle brackets from both ends, so "<a@b>" becomes "a@b";
                                // this bare form is the key for the cache and for the seen-message
                                // lookup.
                                val messageId = msId.internetMessageId.trim('<', '>')
                                val loaded = loadMessage(messageId, msId, cache, accessToken)
                                // Called with the possibly null result, because deletion only
                                // applies when loadMessage returned null.
                                maybeDeleteMessageFromMailbox(loaded, messageId, msId)
                                return loaded
                            }

                            override fun hasNext(): Boolean {
                                return itr.hasNext()
                            }
                        }
                    }
                }
                lazyMessages.filterNotNull()
            } catch (e: MessageCantBeDeletedException) {
                logger.error("Microsoft API failed to process request for emails", e)
                throw MessagingException(Localization.errorOffice365.localizedMessage)
            } catch (e: Exception) {
                logger.error("Microsoft API failed to process request for emails", e)
                throw MessagingException(Localization.errorOffice365.localizedMessage)
            }
        }
        // The list is already complete, so iterating it makes no more calls to the Microsoft API.
        return messages.iterator()
    }

    /**
     * Throws MessagingException with the invalid-folder message for any failure, including an
     * unknown folderName.
     */
    private fun loadFolders(accessToken: String): List<String> {
        try {
            // With a folder name, the result is that folder's id plus all its subfolder ids, and
            // the union keeps each id once. Without one, subfolders are listed from a null parent.
            return if (folderName != null) {
                val focusFolderId = MicrosoftFoldersHandler(mailbox).findTargetFolderId(accessToken, folderName)
                    ?: throw MessagingException(Localization.invalidOffice365Folder.localizedMessage)
                logger.debug("Folder id found: $focusFolderId")
                (MicrosoftFoldersHandler(mailbox).getAllSubFolders(accessToken, focusFolderId, folderName).map { it.id } union setOf(
                    focusFolderId
                )).toList()
            } else {
                (MicrosoftFoldersHandler(mailbox).getAllSubFolders(accessToken, null, null).map { it.id }).toList()
            }
        } catch (e: Exception) {
            logger.error("Failed to load folders", e)
            throw MessagingException(Localization.invalidOffice365Folder.localizedMessage)
        }
    }

    /**
     * Loads message from Office 365 and caches it, if not already cached.
     * @return the loaded message
     */
    fun loadMessage(messageId: String, msId: MsMessageId, cache: SeenMessageCache, accessToken: String): Message? {
        // The fetch lambda builds the MIME message from the API. If its id differs from the bare
        // messageId, the Message-ID header is overwritten so later lookups use the same key.
        return cache.loadCachedOrFetch(messageId) {
            val mimeMessage = getOffice365Connector().getMessage(msId, accessToken)
            if (mimeMessage.messageId != messageId) {
                logger.warn("Message $messageId has a different message id in the message header")
                mimeMessage.setHeader("Message-ID", messageId)
            }
            mimeMessage
        }
    }

    /**
     * Deletes the message from the mailbox if deleteAfterFetch is set and its seen status is marked for deletion
     */
    fun maybeDeleteMessageFromMailbox(message: Message?, messageId: String, msId: MsMessageId) {
        // A message is only considered for deletion when the cache returned nothing for its id.
        if (message == null) {
            // Only messages not returned by the cache are deleted here
            transactionalReadonly {
                if (deleteAfterFetch) {
                    // Finds the seen-message record whose id equals the bare messageId and reads
                    // its status. Deletion needs both deleteAfterFetch and status.delete set to
                    // true.
                    val status = mailbox.seenMessages
                        .filter { it.id eq messageId }.first()
                        .status

                    if (status?.delete == true) {
                        try {
                            getOffice365Connector().deleteMessage(msId.id, mailboxContext.mailbox!!)
                        } catch (e: Exception) {
                            statusRegistry.updateStatusError(
                                mailboxContext.mailbox!!,
                                Localization.cantDeleteMessage(messageId.takeLast(5)),
                                e
                            )
                        }
                    }
                }
            }
        }
    }

    override fun open() {
        super.open()
    }

    override fun close() {
        super.close()
    }

    companion object : KLogging() {
        internal fun getOffice365Connector(): Office365Api {
            val name = Office365Api::class.java.simpleName
            // Lowercases the first letter of the simple name, so "Office365Api" gives the bean
            // name "office365Api".
            val beanName = name.take(1).lowercase() + name.drop(1)

            return ServiceLocator.getBean(beanName) as Office365Api
        }
    }

}
