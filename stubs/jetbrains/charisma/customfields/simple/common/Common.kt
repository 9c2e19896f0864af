// Stand-in for YouTrack's simple custom field types.
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.persistence.FieldType

val stringFieldType = FieldType("string")
