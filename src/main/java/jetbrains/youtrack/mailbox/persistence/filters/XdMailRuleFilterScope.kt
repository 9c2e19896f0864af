package jetbrains.youtrack.mailbox.persistence.filters

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.mailbox.fetch.FetchedMessage
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

class XdMailRuleFilterScope(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdMailRuleFilterScope>("MailRuleFilterScope", TransientStoreContainer) {
        val SUBJECT by enumField{}
        val SUBJECT_AND_BODY by enumField{}
        val BODY by enumField{}
    }

    fun getExtractText(): (FetchedMessage) -> String {
        return when (this) {
            SUBJECT -> extractSummary
            BODY -> extractBody
            SUBJECT_AND_BODY -> fun(message: FetchedMessage): String {
                return extractSummary(message) + "\n" + extractBody(message)
            }
            else -> throw IllegalStateException()
        }
    }
}
