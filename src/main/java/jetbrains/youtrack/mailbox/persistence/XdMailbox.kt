/*
 * Persists one mailbox's connection settings (protocol, host, login, Microsoft credentials,
 * timeouts, SSL key), owns its rules as children and links the messages already seen from it. On
 * every flush, beforeFlush checks both timeouts against maxTimeout, and for an existing mailbox it
 * notifies the connection failure tracker when any connection setting changed. Deletion runs with
 * the rule engine off and store garbage collection suspended: it disables and flushes the rules,
 * removes seen messages in batches, then deletes the entity itself and flushes again.
 */
package jetbrains.youtrack.mailbox.persistence

import java.util.Locale

import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.ruleEngineDisabled
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.persistentEntityStore
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.mailbox.Localization
import jetbrains.youtrack.mailbox.service.MailboxConnectionFailureTracker
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

import mu.KLoggable
import mu.KLogger

class XdMailbox(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdMailbox>("Mailbox", TransientStoreContainer), KLoggable {
        /**
         * Upper bound for both timeouts in beforeFlush: 60 on a hosted installation, 300
         * otherwise.
         */
        val maxTimeout = if (ConfigurationUtil.isYoutrackHosted()) 60 else 300
        /**
         * Mailbox code logs through the rule type's logger rather than a logger of its own.
         */
        override val logger: KLogger
            get() = XdMailboxRule.logger()
    }

    var protocol: XdMailProtocol by xdLink1(XdMailProtocol)
    var cloudDefault: Boolean by xdBooleanProp()
    var microsoftMailboxAddress: String? by xdStringProp(constraints = XdMailboxMicrosoftMailboxAddressClosure)
    var microsoftClientSecret: String? by xdStringProp()
    var microsoftClientId: String? by xdStringProp(constraints = XdMailboxMicrosoftClientIdClosure)
    var microsoftTenantId: String? by xdStringProp(constraints = XdMailboxMicrosoftTenantIdClosure)
    var host: String? by xdStringProp(constraints = XdMailboxHostClosure)
    var login: String? by xdStringProp(constraints = XdMailboxLoginClosure)
    var port: Int by xdIntProp()
    var password: String? by xdStringProp()
    var connectionTimeOut: Int by xdIntProp()
    var socketTimeOut: Int by xdIntProp()
    var exchangeCompatibilityMode: Boolean by xdBooleanProp()
    var sslKey: XdStorageEntry? by xdLink0_1(XdStorageEntry, onTargetDelete = OnDeletePolicy.CLEAR)
    var lastFetchStart: Long by xdLongProp()
    /**
     * Stored under the property name "lastFetch", not under the Kotlin property name.
     */
    var lastFetchFinish: Long by xdLongProp("lastFetch")

    val rules: XdMutableQuery<XdMailboxRule> by xdChildren0_N(XdMailboxRule::mailbox)
    val seenMessages: XdMutableQuery<XdSeenMessage> by xdLink0_N(XdSeenMessage::mailbox, onTargetDelete = OnDeletePolicy.CLEAR)

    val url: String
        get() {
            return if (cloudDefault) login.toString() else
                if (microsoftMailboxAddress != null) microsoftMailboxAddress!! else
                "${protocol.name}://$login@$host:$port"
        }

    /**
     * Loads every rule, then keeps only those that are enabled and whose project is not archived.
     */
    val activeRules: List<XdMailboxRule>
        get() = rules.toList().filter { !it.project.archived && !it.disabled }

    /**
     * A new mailbox starts on POP at that protocol's default port, with both timeouts at 30, which
     * lies within either maxTimeout.
     */
    override fun constructor() {
        protocol = XdMailProtocol.POP
        port = protocol.defaultPort
        connectionTimeOut = 30
        socketTimeOut = 30
    }

    /**
     * Runs in a read-only transaction and returns the first matching seen message, or null when
     * none matches.
     */
    fun findSeenMessage(messageId: String): XdSeenMessage? = transactionalReadonly { seenMessages.filter(XdMailboxFindSeenMessageClosure(messageId)).firstOrNull() }

    override fun delete() {
        val env = persistentEntityStore.environment
        // GC stays suspended for the whole deletion; the finally block resumes it even if a step
        // throws.
        env.suspendGC()
        runWith(ruleEngineDisabled) {
            try {
                // Rule disabled flags are written to the store before seen messages are removed.
                rules.toList().forEach { it.disabled = true }
                DnqUtils.getCurrentTransientSession().flush()

                // Removes linked seen messages 1000 at a time; %d in the message is filled with
                // the count removed.
                seenMessages.processInBatchesReducingSequence("$url Removed %d related seen messages", 1000) {
                    XdMailboxDeleteClosure(it)
                }

                super.delete()
                flush()
            } finally {
                env.resumeGC()
            }
        }
    }

    override fun beforeFlush() {
        // Checked only for new entities or a changed value, and never for cloud default mailboxes;
        // with maxTimeout 300, values 0 and 301 throw while 1 and 300 pass.
        if (isNew || hasChanges(XdMailbox::connectionTimeOut)) {
            if (!cloudDefault && (connectionTimeOut <= 0 || connectionTimeOut > maxTimeout)) {
                throw ConstraintsValidationException(UserConstraintValidationException(Localization.connectionTimeoutShouldBeInteger(maxTimeout)))
            }
        }
        if (isNew || hasChanges(XdMailbox::socketTimeOut)) {
            if (!cloudDefault && (socketTimeOut <= 0 || socketTimeOut > maxTimeout)) {
                throw ConstraintsValidationException(UserConstraintValidationException(Localization.socketTimeoutShouldBeInteger(maxTimeout)))
            }
        }
        // New mailboxes skip the tracker notification; only edits to an existing mailbox trigger
        // it.
        if (!isNew) {
            val flushProperties = listOf(XdMailbox::protocol,
                XdMailbox::sslKey,
                XdMailbox::microsoftClientSecret,
                XdMailbox::microsoftClientId,
                XdMailbox::microsoftTenantId,
                XdMailbox::exchangeCompatibilityMode,
                XdMailbox::microsoftMailboxAddress,
                XdMailbox::host,
                XdMailbox::login,
                XdMailbox::port,
                XdMailbox::password,
                XdMailbox::connectionTimeOut,
                XdMailbox::socketTimeOut)

            // The fetch timestamps and cloudDefault are not in the list, so changing them alone
            // does not notify the tracker.
            if (flushProperties.any { hasChanges(it) }) {
                // the tracker bean is looked up by its class name with a lower-case first letter
                val name = MailboxConnectionFailureTracker::class.java.simpleName
                // For example, the simple name MailboxConnectionFailureTracker becomes the bean
                // name mailboxConnectionFailureTracker.
                val bean = ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as MailboxConnectionFailureTracker
                bean.connectionSettingsChanged(this)
            }
        }
    }
}
