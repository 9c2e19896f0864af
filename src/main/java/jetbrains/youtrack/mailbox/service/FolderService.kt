/*
 * Lists a mailbox's folder names and caches each load as a Future per connection key. getFolders
 * answers from the stored load and queues a fresh one, while loadFoldersAsync picks the source by
 * protocol. Tree walks run on the mailbox job processor, and their failures are logged and yield a
 * partial or empty list.
 */
package jetbrains.youtrack.mailbox.service

import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import javax.mail.Folder
import javax.mail.MessagingException

import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.mailbox.MailboxJobProcessor
import jetbrains.youtrack.mailbox.fetch.mailboxLifecycle
import jetbrains.youtrack.mailbox.inContext
import jetbrains.youtrack.mailbox.mailboxContext
import jetbrains.youtrack.mailbox.openStore
import jetbrains.youtrack.mailbox.persistence.XdMailProtocol
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.source.office365.MicrosoftFoldersHandler
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.springframework.stereotype.Service

@Service
class FolderService {

    /**
     * Values are Futures, so a lookup can return a load that is still running.
     */
    internal val cachedFolders: ConcurrentHashMap<String, Future<List<String>>> = ConcurrentHashMap()

    /**
     * Combines url, login and password, so changing any of them starts a separate cache entry.
     */
    internal val XdMailbox.cacheKey: String
        get() = url + "|" + login + "|" + password

    private val mailboxJobProcessor: MailboxJobProcessor
        get() {
            val name = MailboxJobProcessor::class.java.simpleName
            return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as MailboxJobProcessor
        }

    fun getFolders(mailbox: XdMailbox): Iterable<String> {
        // Returns the load already stored for this key. On the first call for a key this starts a
        // load, and the next line then starts a second one.
        val folders = cachedFolders.computeIfAbsent(mailbox.cacheKey) { loadFoldersAsync(mailbox) }
        // Replaces the entry with a fresh load, so each call answers from the earlier result while
        // refreshing it for the next caller.
        cachedFolders[mailbox.cacheKey] = loadFoldersAsync(mailbox)
        // Blocks up to 30 seconds: a failed load surfaces as ExecutionException and an unfinished
        // one as TimeoutException.
        return folders[30, TimeUnit.SECONDS]
    }

    internal fun loadFoldersAsync(mailbox: XdMailbox): Future<List<String>> {
        val future = CompletableFuture<List<String>>()
        if (mailbox.protocol == XdMailProtocol.OFFICE365) {
            val handler = MicrosoftFoldersHandler(mailbox)
            // The job captures the user logged in at submission time and runs in a transaction.
            // Handler errors complete the future exceptionally instead of leaving it pending.
            mailboxJobProcessor.submit(object : LocalJob(user = loggedInUserOrNull, runInTransaction = true) {
                override fun execute() {
                    try {
                        future.complete(handler.getAllFoldersNames())
                    } catch (e: Exception) {
                        future.completeExceptionally(e)
                    }
                }
            })
        } else if (mailbox.protocol == XdMailProtocol.POP || mailbox.protocol == XdMailProtocol.POPS || mailbox.cloudDefault) {
            future.complete(listOf("INBOX"))
        } else {
            mailboxJobProcessor.submit(object : LocalJob(user = loggedInUserOrNull, runInTransaction = true) {
                override fun execute() {
                    future.complete(loadFolders(mailbox))
                }
            })
        }

        return future
    }

    private fun loadFolders(mailbox: XdMailbox): List<String> {
        val folders = ArrayList<String>()
        transactional {
            mailbox.inContext {
                try {
                    mailbox.openStore { store ->
                        try {
                            val stack = mutableListOf(store.defaultFolder)
                            var count = 0
                            while (stack.isNotEmpty()) {
                                // The check runs before each folder is added, so up to
                                // DOWNLOAD_LIMIT + 1 names (251) are collected before the walk
                                // stops.
                                if (count > DOWNLOAD_LIMIT) {
                                    logger.warn("${mailboxContext.debugString} Mailbox has more than $DOWNLOAD_LIMIT folders, skipping the rest of them")
                                    // Leaves only the openStore lambda and keeps the names
                                    // gathered so far.
                                    return@openStore
                                }
                                if (mailboxLifecycle.isCanceling(mailbox)) {
                                    logger.warn("${mailboxContext.debugString} Fetch has been cancelled, will load no more folders")
                                    return@openStore
                                }

                                // Taking from the end of the list makes the walk depth-first.
                                val current = stack.removeAt(stack.lastIndex)
                                folders += current.fullName
                                count += 1
                                // Children are listed only for folders whose type bitmask includes
                                // HOLDS_FOLDERS.
                                if (current.type.and(Folder.HOLDS_FOLDERS) != 0) {
                                    stack += current.list()
                                }
                            }
                        } catch (e: MessagingException) {
                            logger.warn("${mailboxContext.debugString} Can't get list of folders", e)
                        }
                    }
                } catch (e: Exception) {
                    logger.warn("${mailboxContext.debugString} Can't connect to get list of folders", e)
                }
            }
        }

        // Drops null and blank names and sorts the rest, so the result does not depend on
        // traversal order.
        return folders.filterNotNull().filter { !it.isBlank() }.sorted()
    }

    companion object : KLogging() {
        const val DOWNLOAD_LIMIT = 250
    }
}
