/*
 * JSON folder record with an id, a display name and a child count; its full path is set later
 * through defineFullPath.
 */
package jetbrains.youtrack.mailbox.source.office365

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class MsFolder(
        @JsonProperty("id")
        val id: String,

        @JsonProperty("displayName")
        val displayName: String,

        @JsonProperty("childFolderCount")
        val childFolderCount: Int
) {
    /**
     * Reading this before defineFullPath runs throws, since it is lateinit.
     */
    lateinit var displayFullName: String

    /**
     * With parent "Inbox" and name "Support" this gives "Inbox/Support"; a null parent gives
     * "Support".
     */
    fun defineFullPath(parentName: String?) {
        displayFullName = if(parentName == null) displayName else "$parentName/$displayName"
    }
}
