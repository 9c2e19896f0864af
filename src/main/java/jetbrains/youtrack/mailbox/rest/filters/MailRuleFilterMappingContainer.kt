/*
 * Holds pairs that link a persistent mail filter entity type to the REST wrapper class used for
 * it.
 */
package jetbrains.youtrack.mailbox.rest.filters

import jetbrains.youtrack.mailbox.persistence.filters.XdMailRuleFilter

import kotlinx.dnq.XdEntityType

class MailRuleFilterMappingContainer(vararg val awares: Pair<XdEntityType<out XdMailRuleFilter>,
        Class<out MailRuleFilter>>)
