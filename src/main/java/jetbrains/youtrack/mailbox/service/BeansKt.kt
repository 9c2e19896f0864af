/*
 * Top-level getters that fetch mailbox services from the Spring context on every read, so code
 * without injection can reach them. Each read does a name lookup and a cast, and the cast throws
 * if the bean has another type.
 */
package jetbrains.youtrack.mailbox.service

import java.util.Locale

import jetbrains.youtrack.api.notifications.InternalNotificationsSender
import jetbrains.youtrack.spring.runtime.ServiceLocator

// Bean names are the simple class names with a lowercase first letter
val mailboxFetchService: MailboxFetchService
    get() {
        // MailboxFetchService becomes mailboxFetchService; Locale.ROOT keeps the lowercasing
        // independent of the default locale.
        val name = MailboxFetchService::class.java.simpleName
        return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as MailboxFetchService
    }

val mailboxWatchDog: MailboxWatchDog
    get() {
        val name = MailboxWatchDog::class.java.simpleName
        return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as MailboxWatchDog
    }

val mailboxContentFactory: MailboxContentFactory
    get() {
        val name = MailboxContentFactory::class.java.simpleName
        return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as MailboxContentFactory
    }

val seenMessageFactory: SeenMessageFactory
    get() {
        val name = SeenMessageFactory::class.java.simpleName
        return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as SeenMessageFactory
    }

val internalNotificationsSender: InternalNotificationsSender
    get() {
        // This getter uses a fixed bean name instead of deriving it from the class.
        return ServiceLocator.getBean("internalNotificationsSender") as InternalNotificationsSender
    }
