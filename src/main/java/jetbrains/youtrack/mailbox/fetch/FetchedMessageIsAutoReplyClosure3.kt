package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplyClosure3 : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header == "auto_reply"
}
