package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplyClosure6 : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header == "true"
}
