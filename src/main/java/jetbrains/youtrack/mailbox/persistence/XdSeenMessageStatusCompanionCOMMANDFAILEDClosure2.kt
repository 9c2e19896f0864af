package jetbrains.youtrack.mailbox.persistence

internal object XdSeenMessageStatusCompanionCOMMANDFAILEDClosure2 : (XdSeenMessageStatus) -> Unit {
    override fun invoke(status: XdSeenMessageStatus) {
        status.error = true
        status.retry = true
        status.delete = false
    }
}
