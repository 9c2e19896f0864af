package jetbrains.youtrack.mailbox.persistence

internal val XdMailboxRuleMailboxClosure2 get() = XdMailbox::rules
