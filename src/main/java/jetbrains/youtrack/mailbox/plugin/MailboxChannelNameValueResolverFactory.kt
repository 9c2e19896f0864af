/*
 * Gives the scripting layer a resolver for the name property of mailbox channel entities,
 * registered under the property and type held in its two fields. The resolver reads the name
 * through the typed entity wrapper and exposes it as read-only: access checks pass only for reads,
 * and any attempt to set it throws.
 */
package jetbrains.youtrack.mailbox.plugin

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.mailbox.persistence.XdMailboxChannel
import jetbrains.youtrack.scripts.wrappers.impl.SimplePropertyValueResolver
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class MailboxChannelNameValueResolverFactory : SpecificPropertyValueResolverFactory {
    override val propertyName = "name"
    override val typeName = XdMailboxChannel.entityType

    override fun create(iterableWrapperFactory: IterableWrapperFactory,
                        project: XdProject?,
                        entityMetaData: EntityMetaData,
                        propertyName: String): PropertyValueResolver {
        return object : SimplePropertyValueResolver(iterableWrapperFactory, propertyName, propertyName, typeName) {
            /**
             * Converts the raw entity to its typed channel wrapper and returns its name, which may
             * be null.
             */
            override fun get(entity: Entity): Any? = entity.toXd<XdMailboxChannel>().name

            /**
             * The property counts as present only when that name is non-null.
             */
            override fun has(entity: Entity): Boolean = get(entity) != null

            /**
             * The user is ignored, so every caller may read and no caller may write.
             */
            override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean = !write

            override fun set(entity: Entity, value: Any?) {
                throw IllegalAccessException("'name' property is readonly")
            }
        }
    }
}
