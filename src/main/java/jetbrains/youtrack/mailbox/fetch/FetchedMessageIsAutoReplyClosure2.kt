package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplyClosure2 : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header.contains("auto-")
}
