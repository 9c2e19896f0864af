/*
 * Wraps the folder list found under a JSON response's value field, ignoring other fields.
 */
package jetbrains.youtrack.mailbox.source.office365

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class MsFolders(@JsonProperty("value")
                val folders: List<MsFolder>)
