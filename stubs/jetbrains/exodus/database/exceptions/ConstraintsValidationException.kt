// Stand-in for Xodus-DNQ's validation errors, thrown by the in-memory store at flush (kotlinx.dnq.store.XdStore).
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.entitystore.Entity

class UserConstraintValidationException(message: String, @Suppress("UNUSED_PARAMETER") entity: Entity? = null) : RuntimeException(message)

class ConstraintsValidationException(cause: UserConstraintValidationException) : RuntimeException(cause.message, cause)
