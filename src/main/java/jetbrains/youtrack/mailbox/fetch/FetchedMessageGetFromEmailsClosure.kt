package jetbrains.youtrack.mailbox.fetch

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.mailbox.persistence.XdSeenMessage

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

/**
 * The addresses whose quotes are cut from a message body: the rule's address, the server's notification
 * address and the senders of the messages this one replies to.
 */
internal class FetchedMessageGetFromEmailsClosure(private val toFilter: String?, private val message: FetchedMessage) : Function1<TransientStoreSession, Set<String>> {

    override fun invoke(it: TransientStoreSession): Set<String> {
        // LinkedHashSet keeps the order rule address, SMTP sender, related senders, and drops
        // duplicates.
        val fromEmails = LinkedHashSet<String>()
        if (!toFilter.isNullOrEmpty()) {
            fromEmails.add(toFilter)
        }
        // The notification sender counts only while SMTP is enabled; empty values are skipped.
        if (xdNotificationsConfig.enableSmtp) {
            xdNotificationsConfig.smtpFrom?.takeIf { it.isNotEmpty() }?.let { fromEmails.add(it) }
        }
        // One query per loosely related id; ids without a seen message add nothing.
        message.relatedIds.looselyRelated.forEach { relatedId ->
            XdSeenMessage.filter(FetchedMessageGetFromEmailsRelatedMessageClosure(relatedId)).firstOrNull()
                ?.fromEmail?.takeIf { it.isNotEmpty() }?.let { fromEmails.add(it) }
        }
        return fromEmails
    }
}
