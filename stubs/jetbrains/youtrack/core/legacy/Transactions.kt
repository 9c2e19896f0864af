// Stand-in for YouTrack core's legacy transactional: see jetbrains.youtrack.core.transactional.
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.database.TransientStoreSession

fun <T> transactional(block: (TransientStoreSession) -> T): T = jetbrains.youtrack.core.transactional(block)
