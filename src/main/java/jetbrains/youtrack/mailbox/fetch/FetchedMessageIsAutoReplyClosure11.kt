package jetbrains.youtrack.mailbox.fetch

internal object FetchedMessageIsAutoReplyClosure11 : (String) -> Boolean {

    override operator fun invoke(header: String): Boolean = "YouTrack" == header
}
