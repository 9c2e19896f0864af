/*
 * Declares a single predicate that tells whether a fetched message matches.
 */
package jetbrains.youtrack.mailbox.service

import jetbrains.youtrack.mailbox.fetch.FetchedMessage

interface MailFilter {
    fun matches(message: FetchedMessage): Boolean
}
