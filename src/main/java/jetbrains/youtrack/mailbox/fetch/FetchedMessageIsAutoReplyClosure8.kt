package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplyClosure8 : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header == "Autoresponder"
}
