package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplyClosure5 : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = header == "Forward" || header == "Group" || header == "Letter" || header == "Mirror" || header == "Redirect" || header == "Reply"
}
