/*
 * Maps stored mail rule filter entities to their REST wrapper classes. Spring injects every
 * MailRuleFilterMappingContainer, and their pairs are merged into one map. wrap looks up the
 * entity's XdModel type and wraps the entity in the class registered for it.
 */
package jetbrains.youtrack.mailbox.rest.filters

import javax.inject.Inject

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.mailbox.persistence.filters.XdMailRuleFilter

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel

import org.springframework.stereotype.Component

@Component("mailRuleTypeMapping")
class MailRuleTypeMapping : TypeMapping {

    private val mappings = HashMap<XdEntityType<out XdMailRuleFilter>, Class<out MailRuleFilter>>()

    @Inject
    fun setMappingContainers(containers: Collection<MailRuleFilterMappingContainer>) {
        // A type listed in more than one container keeps the class from the container merged last.
        mappings.putAll(containers.flatMap { mappingContainer -> mappingContainer.awares.toList() as Collection<Pair<XdEntityType<XdMailRuleFilter>, Class<out MailRuleFilter>>> })
    }

    override fun wrap(it: Entity): MailRuleFilter =
            XodusDatabase.wrap(mappings.getOrDefault((XdModel.get(it.type)?.entityType ?: XdMailRuleFilter) as XdEntityType<XdMailRuleFilter>, MailRuleFilter::class.java), it) as MailRuleFilter

    override fun getBaseEntityType(): XdEntityType<XdMailRuleFilter> = XdMailRuleFilter

    override val baseType: Class<out DatabaseEntity>
        get() = MailRuleFilter::class.java

    /**
     * Computed once on first read, so containers injected after that are not included.
     */
    override val allTypes by lazy { mappings.values.toSet() }
}
