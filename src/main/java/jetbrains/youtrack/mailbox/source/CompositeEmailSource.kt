/*
 * Chains several sources into one: iteration walks each source's messages lazily in argument
 * order, and open and close are forwarded to every source in turn.
 */
package jetbrains.youtrack.mailbox.source

import javax.mail.Message

class CompositeEmailSource(vararg val source: EmailSource) : EmailSource {
    override fun iterator(): Iterator<Message> {
        return source
            .fold(emptySequence<Message>() ) { composite, next -> composite + next.asSequence() }
            .iterator()
    }

    override fun open() {
        source.forEach { it.open() }
    }

    override fun close() {
        source.forEach { it.close() }
    }
}
