// Stand-in for YouTrack's refactorings: one-time changes of stored data that the start applies (RefactoringList
// beans), and the helpers that process a query in batches, a transaction each.
package jetbrains.youtrack.refactoring

import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.transactionalReadonly
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import mu.KotlinLogging
import java.util.concurrent.ConcurrentHashMap

private val logger = KotlinLogging.logger {}

private val applied = ConcurrentHashMap.newKeySet<String>()

abstract class XdRefactoring {
    open val name: String get() = javaClass.name

    val isApplied get() = name in applied

    abstract fun apply()

    fun markApplied() {
        applied.add(name)
    }
}

open class RefactoringList {
    var refactorings: List<XdRefactoring> = emptyList()

    /** Applies, each in a transaction, the refactorings not applied yet. */
    fun applyAll() = refactorings.filterNot { it.isApplied }.forEach { refactoring -> transactional { refactoring.apply() } }
}

fun <T : XdEntity> XdQuery<T>.processInBatches(batchSize: Int = 100, action: (T) -> Unit) {
    transactionalReadonly { toList() }.chunked(batchSize).forEach { batch ->
        transactional {
            batch.forEach(action)
            flush()
        }
    }
}

/** For an [action] that takes its entity out of the query: processes the query's first entities until none is left. */
fun <T : XdEntity> XdQuery<T>.processInBatchesReducingSequence(message: String, batchSize: Int, action: (T) -> Unit) {
    var count = 0
    var previous = emptyList<T>()
    while (true) {
        val batch = transactionalReadonly { asSequence().take(batchSize).toList() }
        if (batch.isEmpty() || batch == previous) break
        transactional {
            batch.forEach(action)
            flush()
        }
        count += batch.size
        previous = batch
        logger.info { message.format(count) }
    }
}
