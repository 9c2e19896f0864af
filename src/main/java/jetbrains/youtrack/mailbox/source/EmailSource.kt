/*
 * Defines an iterable, closeable source of mail messages whose open and close hooks default to
 * doing nothing.
 */
package jetbrains.youtrack.mailbox.source

import java.io.Closeable
import javax.mail.Message

interface EmailSource : Iterable<Message>, Closeable {
    fun open() {

    }

    override fun close() {

    }
}
