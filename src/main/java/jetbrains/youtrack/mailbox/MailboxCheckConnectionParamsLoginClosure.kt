package jetbrains.youtrack.mailbox

import jetbrains.youtrack.mailbox.persistence.XdMailbox

/**
 * Reads and writes the [XdMailbox.login] property when building connection check parameters.
 */
internal object MailboxCheckConnectionParamsLoginClosure : (XdMailbox) -> String? {

    /**
     * Delegates to get, so reading through the function or through get always agrees.
     */
    override fun invoke(mailbox: XdMailbox): String? = get(mailbox)

    fun get(mailbox: XdMailbox): String? = mailbox.login

    /**
     * Writes the value as given, null included; no trimming or checks here.
     */
    fun set(mailbox: XdMailbox, value: String?) {
        mailbox.login = value
    }

}
