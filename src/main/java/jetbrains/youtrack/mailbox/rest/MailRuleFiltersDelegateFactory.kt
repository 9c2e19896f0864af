/*
 * Builds, on each call, a delegate that exposes a MailRule's filters as a collection of
 * MailRuleFilter objects. It joins link metadata, whose resource factory makes child-entity
 * sequence resources of MailRuleFilter, with the opposite name given at construction and a lambda
 * that creates the child collection for a source, name, opposite name and type. Iterating that
 * collection runs each stored entity through the TypeMapping held by the factory.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.DelegateImpl
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.youtrack.gaprest.db.ChildDatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntityIterator
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import jetbrains.youtrack.mailbox.rest.filters.MailRuleFilter

class MailRuleFiltersDelegateFactory(private val oppositeName: String,
                                     private val typeMapping: TypeMapping) : () -> Delegate<MailRule, Collection<MailRuleFilter>> {
    override fun invoke(): Delegate<MailRule, Collection<MailRuleFilter>> {
        val data = LinkMetaData(
                null,
                ChildEntitySequenceResourceFactory(MailRuleFilter::class.java)
        )
        // The lambda's oppositeName parameter shadows the field of the same name, so the child
        // collection gets the value DelegateImpl passes in.
        return DelegateImpl(
                { source, name, oppositeName, type ->
                    object : ChildDatabaseEntities<MailRule, MailRuleFilter>(source, name, oppositeName, type) {
                        // Wraps each raw entity of the child collection into its REST representation
                        override fun iterator(): Iterator<MailRuleFilter> = object : DatabaseEntityIterator<MailRuleFilter>(this, iterable.iterator()) {
                            // Both casts throw if the source iterator yields something other than
                            // an Entity or the mapping wraps it into another type.
                            override fun next(): MailRuleFilter
                                    = typeMapping.wrap(sourceIterator.next() as Entity) as MailRuleFilter
                        }
                    }
                },
                MailRuleFilter::class.java,
                oppositeName,
                data)
    }
}
