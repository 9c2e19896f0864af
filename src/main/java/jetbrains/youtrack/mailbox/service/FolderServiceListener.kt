/*
 * Reacts synchronously when a mailbox entity is added by putting the result of the folder
 * service's loadFoldersAsync into that service's cachedFolders under the mailbox's cache key.
 */
package jetbrains.youtrack.mailbox.service

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component
class FolderServiceListener : SelfRegisteredXdListener<XdMailbox>() {

    /**
     * The bean is looked up from the ServiceLocator on every access instead of being injected.
     */
    private val folderService: FolderService
        get() = ServiceLocator.getBean("folderService") as FolderService

    override fun addedSync(added: XdMailbox) {
        with(folderService) {
            cachedFolders.put(added.cacheKey, loadFoldersAsync(added))
        }
    }

}
