/*
 * Exposes a persisted mailbox rule (XdMailboxRule) as a REST entity. Each public property reads
 * and writes the underlying entity through a metadata delegate: strings, booleans, directed links,
 * an enum link, a back-link to the owning mailbox, and a collection of filters. updateFrom copies
 * incoming fields in a fixed order. It applies the plain properties and filters first, then the
 * mailbox and project links, and only then the permission-gated maintainer, policy and spam mode.
 * Reading access and update rights both require the mailbox and project links to be set.
 */
package jetbrains.youtrack.mailbox.rest

import javax.ws.rs.ForbiddenException

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.update
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.ReadOnlyDelegate
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.helpers.parent_many_wrapper
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.mailbox.persistence.XdMailboxRule
import jetbrains.youtrack.mailbox.rest.filters.MailRuleFilter
import jetbrains.youtrack.mailbox.rest.filters.mailRuleFilterTypeMapping

public open class MailRule() : DatabaseEntity() {
    private val xdEntityDelegate = entityDelegate<XdMailboxRule>()

    override val xdEntity: XdMailboxRule by xdEntityDelegate

    private val nameDelegate: Delegate<MailRule, String?> = string()

    public var name: String? by nameDelegate

    private val disabledDelegate: Delegate<MailRule, Boolean> = boolean()

    public var disabled: Boolean by disabledDelegate

    /**
     * The mailbox is resolved as the parent whose Mailbox.rules collection contains this rule, so
     * it is the owning side of that one-to-many link.
     */
    private val mailboxDelegate: Delegate<MailRule, Mailbox?> = nullableDelegate {
        parent_many_wrapper(Mailbox::class.java, Mailbox::rules)
    }

    /** backLink for Mailbox.rules */
    public var mailbox: Mailbox? by mailboxDelegate

    private val projectDelegate: Delegate<MailRule, Project?> = directed(Project::class.java)

    public var project: Project? by projectDelegate

    private val maintainerDelegate: Delegate<MailRule, User?> = directed(User::class.java)

    public var maintainer: User? by maintainerDelegate

    private val folderDelegate: Delegate<MailRule, String?> = string()

    public var folder: String? by folderDelegate

    private val toDelegate: Delegate<MailRule, String?> = string()

    public var to: String? by toDelegate

    private val replyToDelegate: Delegate<MailRule, String?> = string()

    public var replyTo: String? by replyToDelegate

    private val doNotDiscardBracketsContentsDelegate: Delegate<MailRule, Boolean> = boolean()

    public var doNotDiscardBracketsContents: Boolean by doNotDiscardBracketsContentsDelegate

    private val filterAutoRepliesDelegate: Delegate<MailRule, Boolean> = boolean()

    public var filterAutoReplies: Boolean by filterAutoRepliesDelegate

    /**
     * The factory gets the back-link name "rule" and mailRuleFilterTypeMapping, which it uses to
     * map each filter to its concrete filter type.
     */
    private val filtersDelegate: Delegate<MailRule, Collection<MailRuleFilter>> = delegate(
        MailRuleFiltersDelegateFactory("rule", mailRuleFilterTypeMapping)
    )

    /** backLink for MailRuleFilter.rule */
    public open val filters: Collection<MailRuleFilter> by filtersDelegate

    /**
     * Has no stored field of its own. It wraps this rule's own entity as FromPolicy, so updating
     * the policy writes onto the same record.
     */
    public open val policy: FromPolicy
        get() = XodusDatabase.wrap(FromPolicy::class.java, entity)

    private val newIssueCommandDelegate: Delegate<MailRule, String?> = string()

    public var newIssueCommand: String? by newIssueCommandDelegate

    private val newCommentCommandDelegate: Delegate<MailRule, String?> = string()

    public var newCommentCommand: String? by newCommentCommandDelegate

    private val deleteAfterFetchDelegate: Delegate<MailRule, Boolean> = boolean()

    public var deleteAfterFetch: Boolean by deleteAfterFetchDelegate

    private val originalTimestampsDelegate: Delegate<MailRule, Boolean> = boolean()

    public var originalTimestamps: Boolean by originalTimestampsDelegate

    private val plainTextDescriptionDelegate: Delegate<MailRule, Boolean> = boolean()

    public var plainTextDescription: Boolean by plainTextDescriptionDelegate

    private val spamFilterModeDelegate: Delegate<MailRule, SpamFilterMode?> = directed_enum(SpamFilterMode::class.java)

    public var spamFilterMode: SpamFilterMode? by spamFilterModeDelegate

    private val fetchOldEmailsDelegate: Delegate<MailRule, Boolean> = boolean()

    public var fetchOldEmails: Boolean by fetchOldEmailsDelegate

    /**
     * Evaluates to null when the persisted rule has no check job; otherwise it wraps that job's
     * entity as CheckMailboxForwardingJob.
     */
    private val checkConnectionJobDelegate: ReadOnlyDelegate<MailRule, CheckMailboxForwardingJob?> = readOnlyDelegate {
        this@MailRule.xdEntity.checkConnectionJob?.let {
            XodusDatabase.wrap(CheckMailboxForwardingJob::class.java, it.entity)
        }
    }

    public open val checkConnectionJob: CheckMailboxForwardingJob? by checkConnectionJobDelegate

    public override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // These scalar properties are copied with no permission check, before the mailbox check
        // further down.
        listOf(
            MailRuleNameProperty,
            MailRuleDisabledProperty,
            MailRuleFolderProperty,
            MailRuleToProperty,
            MailRuleDoNotDiscardBracketsContentsProperty,
            MailRuleFilterAutoRepliesProperty,
            MailRuleFetchOldEmailsProperty,
            MailRuleNewIssueCommandProperty,
            MailRuleNewCommentCommandProperty,
            MailRuleDeleteAfterFetchProperty,
            MailRuleOriginalTimestampsProperty,
            MailRulePlainTextDescriptionProperty,
            MailRuleReplyToProperty
            ).forEach {
            apply(that, it)
        }
        applyCollection(that, MailRuleFiltersProperty, MailRuleFiltersValueClosure)
        // The links are applied before the check so that, for a new rule, mailbox refers to the
        // mailbox sent in the request. If the rule still has no mailbox, the !! below throws
        // NullPointerException.
        applyLink(that, MailRuleMailboxProperty)
        applyLink(that, MailRuleProjectProperty)
        // a new rule may only be created by someone allowed to update its mailbox
        if (mailbox!!.canUpdate() || !entity.isNew) {
            // The maintainer, policy and spam filter mode are written only once the permission
            // condition above holds.
            apply(that, MailRuleMaintainerProperty, MailRuleMaintainerValueClosure)
            update(that, MailRulePolicyProperty)
            applyLink(that, MailRuleSpamFilterModeProperty)
        } else {
            throw ForbiddenException()
        }
    }

    /**
     * Visible only if the mailbox is accessible and the project is updatable. Either link being
     * null throws NullPointerException instead of returning false.
     */
    override fun isAccessible(): Boolean
        = mailbox!!.canAccess() && project!!.canUpdate()

    /**
     * Uses the same condition as isAccessible, so any user who can see a rule can also update it.
     */
    override fun canUpdate(): Boolean {
        return mailbox!!.canAccess() && project!!.canUpdate()
    }
}
