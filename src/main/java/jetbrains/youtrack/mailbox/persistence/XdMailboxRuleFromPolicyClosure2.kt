package jetbrains.youtrack.mailbox.persistence

internal val XdMailboxRuleFromPolicyClosure2 get() = XdFromPolicy::mailMapping
