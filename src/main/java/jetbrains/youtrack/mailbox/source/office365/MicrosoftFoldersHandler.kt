/*
 * Walks an Office 365 mailbox's folder tree breadth-first through the connector. It makes one
 * getSubFolders call per folder that reports children, queueing folders with a non-zero
 * childFolderCount and never expanding leaves. findTargetFolderId stops at the first folder whose
 * displayFullName matches, while getAllSubFolders gathers every folder it reaches. The connector
 * defaults to the Spring bean named after the Office365Api class with its first letter
 * lower-cased.
 */
package jetbrains.youtrack.mailbox.source.office365

import java.util.ArrayDeque
import java.util.Locale

import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

class MicrosoftFoldersHandler(val mailbox: XdMailbox,
                              private val office365Connector: Office365Api = Office365Api::class.java.simpleName.let {
                                  // Spring bean name: simple class name with a lower-cased first letter
                                  ServiceLocator.getBean(it.take(1).lowercase(Locale.ROOT) + it.drop(1)) as Office365Api
                              }) {

    companion object : KLogging() {

    }


    // Needs a ready token. Returns the id of the first match in level order, or logs an error and
    // returns null; matching uses displayFullName, not displayName.
    fun findTargetFolderId(token: String, targetName: String): String? {
        val queue = ArrayDeque<MsFolder>()


        // Top level: no parent id or name is passed.
        val folders = office365Connector.getSubFolders(token, mailbox = mailbox.microsoftMailboxAddress)

        folders.forEach {
            if (it.displayFullName == targetName) {
                logger.debug("Found target microsoft api folder $targetName")
                return it.id
            } else if (it.childFolderCount != 0) {
                queue.add(it)
            }
        }
        while (!queue.isEmpty()) {
            val current = queue.poll()
            val subFolders = office365Connector.getSubFolders(token, current.id, current.displayFullName, mailbox.microsoftMailboxAddress)

            for (folder in subFolders) {
                if (folder.displayFullName == targetName) {
                    logger.debug("Found target microsoft api folder: $targetName")
                    return folder.id
                }
                if (folder.childFolderCount != 0) {
                    queue.add(folder)
                    logger.debug("New folder added: ${folder.displayFullName}")
                }
            }
        }
        logger.error("Folder with specified name $targetName is not found")
        return null
    }


    fun getAllFoldersNames(token: String? = null): List<String> {
        return getAllSubFolders(token).map { it.displayFullName }.toList()
    }

    // With no parentId the walk starts at the top level; otherwise it starts under that folder,
    // which is not itself included. A null token is replaced by handleMsOfficeAuth(mailbox).
    fun getAllSubFolders(token: String? = null, parentId: String? = null, parentName: String? = null): Set<MsFolder> {
        val accessToken = token ?: handleMsOfficeAuth(mailbox)
        val queue = ArrayDeque<MsFolder>()
        var folders = office365Connector.getSubFolders(accessToken, parentId, parentName, mailbox.microsoftMailboxAddress)
        folders.forEach {
            if (it.childFolderCount != 0) {
                queue.add(it)

            }
        }

        while (!queue.isEmpty()) {
            val current = queue.poll()
            val subFolders = office365Connector.getSubFolders(accessToken, current.id, current.displayFullName, mailbox.microsoftMailboxAddress)

            subFolders.forEach {
                if (it.childFolderCount != 0) {
                    queue.add(it)
                    logger.debug("New folder added: ${it.displayFullName}")
                }
            }

            // MsFolder does not override equals, so union merges only identical objects, and each
            // pass builds a new set.
            folders = folders.union(subFolders)
        }
        return folders
    }
}
