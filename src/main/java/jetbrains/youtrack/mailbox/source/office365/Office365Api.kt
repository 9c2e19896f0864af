/*
 * Declares what the mailbox code needs from Office 365: checking a connection, getting a token
 * from tenant and client credentials, collecting message ids across folders, fetching one message
 * as a MimeMessage, deleting a message and listing subfolders.
 */
package jetbrains.youtrack.mailbox.source.office365

import javax.mail.internet.MimeMessage

import jetbrains.youtrack.mailbox.getMailboxContext
import jetbrains.youtrack.mailbox.persistence.XdMailbox

interface Office365Api {

    fun testConnection(mailbox: String, credentials: MsCredentials)

    fun getToken(credentials: MsCredentials): String

    fun getMessagesIds(token: String, folders: List<String>): HashSet<MsMessageId>

    fun getMessage(messageId: MsMessageId, token: String): MimeMessage

    @Suppress("unused")
    fun deleteMessage(messageId: String, mailbox: XdMailbox): String

    /**
     * The mailbox default is evaluated on each call that omits it, reading the address from the
     * current mailbox context. parentId and parentName default to null.
     */
    fun getSubFolders(
            token: String,
            parentId: String? = null,
            parentName: String? = null,
            mailbox: String? = getMailboxContext().microsoftMailboxAddress
    ): Set<MsFolder>

    data class MsCredentials(val tenantId: String, val clientId: String, val clientSecret: String)
}
