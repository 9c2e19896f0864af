/*
 * Spring configuration that supplies the default filter mapping: a container pairing the
 * XdSimpleRegexpMailFilter entity type with the SimplePatternMailFilter REST class, which
 * MailRuleTypeMapping merges with any other containers.
 */
package jetbrains.youtrack.mailbox.rest.filters

import jetbrains.youtrack.mailbox.persistence.filters.XdSimpleRegexpMailFilter

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class DefaultMailFiltersTypesAware {

    @Bean
    open fun defaultMailRuleFilterContainer() : MailRuleFilterMappingContainer {
        return MailRuleFilterMappingContainer(
                XdSimpleRegexpMailFilter to SimplePatternMailFilter::class.java
        )
    }
}
