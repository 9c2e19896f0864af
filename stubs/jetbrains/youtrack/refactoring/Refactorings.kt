// Stand-in for YouTrack's refactorings: one-time changes of stored data that the start applies (RefactoringList
// beans; which are applied is stored with the data), and the helpers that process a query in batches, a transaction each.
package jetbrains.youtrack.refactoring

import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdRequiredStringProp
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/** A refactoring that has been applied, by name. */
class XdAppliedRefactoring(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAppliedRefactoring>("AppliedRefactoring", TransientStoreContainer)

    var name by xdRequiredStringProp()
}

abstract class XdRefactoring {
    open val name: String get() = javaClass.name

    val isApplied get() = transactionalReadonly { XdAppliedRefactoring.query(XdAppliedRefactoring::name eq name).isNotEmpty() }

    abstract fun apply()

    fun markApplied() {
        XdAppliedRefactoring.new { name = this@XdRefactoring.name }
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
