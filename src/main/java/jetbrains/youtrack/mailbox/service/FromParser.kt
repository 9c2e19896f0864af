/*
 * Chooses one sender from a message's From header. Entries that are not InternetAddress and
 * entries with an empty address are dropped. If exactly one is left, it is returned. If none are
 * left, a MessagingException is thrown.
 */
package jetbrains.youtrack.mailbox.service

import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.internet.InternetAddress
import org.springframework.stereotype.Service

@Service
class FromParser {

    data class ParsedFromEmail(val fromEmail: String, val fromPersonal: String?)

    fun parse(message: Message): ParsedFromEmail {
        val fromProperty = message.from
                ?: throw MessagingException("Valid from address not found")
        val fromEmails = fromProperty
                .filterIsInstance<InternetAddress>()
                .filter { it.address.isNotEmpty() }
                .map { ParsedFromEmail(it.address, it.personal) }

        return when (fromEmails.size) {
            0 -> throw MessagingException("Valid from address not found")
            1 -> fromEmails.first()
            else -> {
                // a missing header yields null, treat it as no verification entries
                val allHeaders: Array<String> = (message.getHeader("Authentication-Results") ?: emptyArray()) +
                        (message.getHeader("Received-SPF") ?: emptyArray())
                fromEmails.firstOrNull { fromEmail ->
                    allHeaders.any { "@" + fromEmail.fromEmail.split("@").last() in it }
                } ?: throw MessagingException("Rejecting ambiguous from header: ${fromEmails.joinToString(", ") { it.fromEmail }}")
            }
        }
    }
}
