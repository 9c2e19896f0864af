/*
 * True when a header value has any non-whitespace character; empty or blank values fail.
 */
package jetbrains.youtrack.mailbox.persistence

internal object XdMailboxRuleIsEmailForwardingTestMessageHasForwardSmtpHeadersClosure : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header.isNotBlank()
}
