/*
 * Holds the message id list found under a JSON response's value field, ignoring other fields.
 */
package jetbrains.youtrack.mailbox.source.office365

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class MsMessageIds(
        @JsonProperty("value")
        val ids: List<MsMessageId>)
