/*
 * Immutable value implementation of SeenMessageDescriptor. As a data class, it derives equals,
 * hashCode, toString and copy from all six fields, so two descriptors match when every field
 * matches.
 */
package jetbrains.youtrack.mailbox.management

import java.util.Date

data class SeenMessageDescriptorImpl(override val entityId: String,
                                     override val id: String,
                                     override val fromEmail: String?,
                                     override val timestamp: Date,
                                     override val issueId: String?,
                                     override val status: String?) : SeenMessageDescriptor
