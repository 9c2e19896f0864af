// Stand-in for Xodus and Xodus-DNQ (the maker's libraries are not used): the in-memory entity store behind the
// kotlinx.dnq API in stubs/kotlinx/dnq. Data lives as long as the process, or is kept in a file between runs (see
// [XdStore.save] and [XdStore.load]). Writes apply at once under one lock;
// each thread's session (nested transactional blocks join it) keeps an undo log, to roll back a failed block,
// and the changes it flushes at its end or on flush(): beforeFlush hooks, *BeforeConstraints listeners,
// required fields and constraints, then the entity listeners.
package kotlinx.dnq.store

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.stored
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StoredEntity internal constructor(override val type: String, internal val id: String) : TransientEntity, Serializable {
    internal val props = HashMap<String, Any?>()
    internal val links = HashMap<String, LinkedHashSet<StoredEntity>>()
    internal var removed = false
    @Transient internal var newIn: Session? = null
    /** The entity as it was before the changes of its session that are not flushed yet. */
    @Transient internal var original: StoredEntity? = null
    /** The same, for the changes being flushed now. */
    @Transient internal var flushing: StoredEntity? = null
    /** Set on such a copy: the real entity it shows as it was. */
    @Transient internal var snapshotOf: StoredEntity? = null
    @Transient internal var xd: XdEntity? = null

    internal val real: StoredEntity get() = snapshotOf ?: this

    override fun toIdString() = id
    override fun getProperty(name: String): Any? = synchronized(XdStore) { props[name] }
    override val isNew: Boolean get() = real.newIn != null
    override val isRemoved: Boolean get() = real.removed
    override fun toString() = "$type[$id]"

    internal fun copy() = StoredEntity(type, id).also { copy ->
        copy.props.putAll(props)
        links.forEach { (key, targets) -> copy.links[key] = LinkedHashSet(targets) }
        copy.snapshotOf = this
    }

    internal fun differsFrom(other: StoredEntity) =
        props.filterValues { it != null } != other.props.filterValues { it != null } ||
            links.filterValues { it.isNotEmpty() } != other.links.filterValues { it.isNotEmpty() }
}

enum class XdPropKind { SIMPLE, LINK, PARENT, CHILD }

class XdPropMeta(
    val name: String,
    val key: String,
    val kind: XdPropKind,
    val required: Boolean,
    val requireIf: List<(XdEntity) -> Boolean> = emptyList(),
    val cascade: Boolean = false
)

class Session : TransientStoreSession {
    internal val undo = ArrayList<() -> Unit>()
    internal val afterCommit = ArrayList<() -> Unit>()
    internal var created = LinkedHashSet<StoredEntity>()
    internal var changed = LinkedHashSet<StoredEntity>()
    internal var deleted = LinkedHashSet<StoredEntity>()

    internal fun track(entity: StoredEntity) {
        if (entity.newIn != null || entity.original != null) return
        entity.original = entity.copy()
        changed.add(entity)
    }

    internal fun rollback(mark: Int) = synchronized(XdStore) {
        while (undo.size > mark) undo.removeAt(undo.size - 1)()
    }

    internal fun forget() = (created + changed + deleted).forEach {
        it.newIn = null
        it.original = null
        it.flushing = null
    }

    /** Undoes the changes made since the last flush. */
    fun revert() {
        rollback(0)
        forget()
        created.clear()
        changed.clear()
        deleted.clear()
    }

    override fun flush() {
        var rounds = 0
        while (created.isNotEmpty() || changed.isNotEmpty() || deleted.isNotEmpty()) {
            check(++rounds <= 20) { "Flush does not settle" }
            val added = created.filter { !it.removed }
            val touched = changed.toList()
            val updated = touched.filter { !it.removed }
            val removed = deleted.filter { it.newIn == null }
            created = LinkedHashSet()
            changed = LinkedHashSet()
            deleted = LinkedHashSet()
            touched.forEach { it.flushing = it.original; it.original = null }
            try {
                (added + updated).forEach { XdStore.wrap(it).beforeFlush() }
                val really = updated.filter { !it.removed && it.differsFrom(it.flushing!!) }
                XdStore.notify(added, really, emptyList(), beforeConstraints = true)
                (added + really).filter { !it.removed }.forEach { XdStore.checkConstraints(it) }
                XdStore.notify(added, really, removed, beforeConstraints = false)
            } finally {
                added.forEach { it.newIn = null }
                touched.forEach { it.flushing = null }
            }
        }
        undo.clear()
    }
}

object XdStore {
    private val sessions = ThreadLocal<Session?>()
    private val typeIds = HashMap<String, Int>()
    private val counters = HashMap<String, Long>()
    private val byId = LinkedHashMap<String, StoredEntity>()
    private val metas = ConcurrentHashMap<Class<*>, MutableMap<String, XdPropMeta>>()
    val listeners = CopyOnWriteArrayList<SelfRegisteredXdListener<*>>()

    fun session(): Session? = sessions.get()

    fun <T> transactional(block: (TransientStoreSession) -> T): T {
        val outer = sessions.get()
        val session = outer ?: Session().also { sessions.set(it) }
        val mark = session.undo.size
        try {
            val result = block(session)
            if (outer == null) {
                session.flush()
                session.afterCommit.forEach { it() }
            }
            return result
        } catch (e: Throwable) {
            session.rollback(if (outer == null) 0 else mark)
            throw e
        } finally {
            if (outer == null) {
                session.forget()
                sessions.remove()
            }
        }
    }

    /** Runs [action] once the thread's session is committed (at once if there is none); not if it is rolled back. */
    fun afterCommit(action: () -> Unit) {
        session()?.afterCommit?.add(action) ?: action()
    }

    /** Runs [block] outside the thread's session: its writes are neither tracked nor undone. */
    fun <T> untracked(block: () -> T): T {
        val session = sessions.get()
        sessions.remove()
        try {
            return block()
        } finally {
            if (session != null) sessions.set(session)
        }
    }

    fun register(entityClass: Class<*>, meta: XdPropMeta) {
        metas.getOrPut(entityClass) { ConcurrentHashMap() }.putIfAbsent(meta.name, meta)
    }

    fun meta(entity: StoredEntity, name: String): XdPropMeta? = metas[wrap(entity).javaClass]?.get(name)

    private fun metaByKey(entity: StoredEntity, key: String) = metas[wrap(entity).javaClass]?.values?.firstOrNull { it.key == key }

    fun keyOf(entity: StoredEntity, name: String) = meta(entity, name)?.key ?: name

    /** Records in the thread's session, if any, that [entity] changes, and how [undo] takes the change back. */
    private fun changing(entity: StoredEntity, undo: () -> Unit) {
        session()?.let { session ->
            session.track(entity)
            session.undo.add(undo)
        }
    }

    /**
     * The entity goes into byId at once, so other threads can find it and see its writes before
     * this session commits, unlike Xodus, where a transaction sees only committed data and its own
     * changes.
     */
    fun create(type: String): StoredEntity = synchronized(this) {
        val typeId = typeIds.getOrPut(type) { typeIds.size }
        val number = counters.merge(type, 1L, Long::plus)!! - 1
        val entity = StoredEntity(type, "$typeId-$number")
        byId[entity.id] = entity
        session()?.let { session ->
            entity.newIn = session
            session.created.add(entity)
            session.undo.add { byId.remove(entity.id); entity.removed = true }
        }
        entity
    }

    fun findById(id: String): StoredEntity? = synchronized(this) { byId[id] }

    /** Writes every entity, with what numbers the next ones, to [file]. */
    fun save(file: File) = synchronized(this) {
        ObjectOutputStream(file.outputStream().buffered()).use { it.writeObject(typeIds); it.writeObject(counters); it.writeObject(byId) }
    }

    /** Reads what [save] wrote to [file], if it is there, into the store: before any entity is made. */
    @Suppress("UNCHECKED_CAST")
    fun load(file: File) = synchronized(this) {
        if (!file.exists()) return
        ObjectInputStream(file.inputStream().buffered()).use {
            typeIds.putAll(it.readObject() as Map<String, Int>)
            counters.putAll(it.readObject() as Map<String, Long>)
            byId.putAll(it.readObject() as Map<String, StoredEntity>)
        }
    }

    fun entities(types: Collection<String>): List<StoredEntity> = synchronized(this) {
        byId.values.filter { it.type in types }
    }

    fun wrap(entity: StoredEntity): XdEntity =
        if (entity.snapshotOf != null) XdModel.type(entity.type).wrap(entity)
        else synchronized(entity) { entity.xd ?: XdModel.type(entity.type).wrap(entity).also { entity.xd = it } }

    /** The entity as it was before the changes not flushed yet, or null if it has none. */
    fun before(entity: StoredEntity): StoredEntity? = entity.real.let { it.flushing ?: it.original }

    fun get(entity: StoredEntity, key: String): Any? = synchronized(this) { entity.props[key] }

    fun set(entity: StoredEntity, key: String, value: Any?) = synchronized(this) {
        check(entity.snapshotOf == null) { "$entity is read only" }
        val old = entity.props[key]
        if (old == value) return
        changing(entity) { entity.props[key] = old }
        entity.props[key] = value
    }

    fun targets(entity: StoredEntity, key: String): List<StoredEntity> = synchronized(this) {
        entity.links[key]?.toList() ?: emptyList()
    }

    private fun link(entity: StoredEntity, key: String, target: StoredEntity) {
        val targets = entity.links.getOrPut(key) { LinkedHashSet() }
        if (target in targets) return
        changing(entity) { entity.links[key]?.remove(target) }
        targets.add(target)
    }

    private fun unlink(entity: StoredEntity, key: String, target: StoredEntity) {
        val targets = entity.links[key] ?: return
        if (target !in targets) return
        val before = LinkedHashSet(targets)
        changing(entity) { entity.links[key] = before }
        targets.remove(target)
    }

    /** Links [target] alone under [key], keeping the opposite end, if any, in step. */
    fun setSingle(entity: StoredEntity, key: String, target: StoredEntity?, oppositeKey: String?, oppositeMulti: Boolean) = synchronized(this) {
        check(entity.snapshotOf == null) { "$entity is read only" }
        val old = entity.links[key]?.firstOrNull()
        if (old == target) return
        if (old != null) {
            unlink(entity, key, old)
            if (oppositeKey != null) unlink(old, oppositeKey, entity)
        }
        if (target != null) attach(entity, key, target, oppositeKey, oppositeMulti)
    }

    fun add(entity: StoredEntity, key: String, target: StoredEntity, oppositeKey: String?, oppositeMulti: Boolean) = synchronized(this) {
        if (entity.links[key]?.contains(target) != true) attach(entity, key, target, oppositeKey, oppositeMulti)
    }

    fun remove(entity: StoredEntity, key: String, target: StoredEntity, oppositeKey: String?) = synchronized(this) {
        unlink(entity, key, target)
        if (oppositeKey != null) unlink(target, oppositeKey, entity)
    }

    private fun attach(entity: StoredEntity, key: String, target: StoredEntity, oppositeKey: String?, oppositeMulti: Boolean) {
        if (oppositeKey != null && !oppositeMulti) {
            target.links[oppositeKey]?.toList()?.forEach { previous ->
                unlink(target, oppositeKey, previous)
                unlink(previous, key, target)
            }
        }
        link(entity, key, target)
        if (oppositeKey != null) link(target, oppositeKey, entity)
    }

    /** Removes the entity: what must go with it (children, CASCADE links) goes too, other links to it are cleared. */
    fun delete(xd: XdEntity) {
        val entity = xd.stored
        val incoming = synchronized(this) {
            if (entity.removed) return
            session()?.deleted?.add(entity)
            changing(entity) { entity.removed = false; byId[entity.id] = entity }
            entity.removed = true
            byId.remove(entity.id)
            byId.values.flatMap { source -> source.links.filterValues { entity in it }.keys.map { source to it } }
        }
        incoming.forEach { (source, key) ->
            if (metaByKey(source, key)?.cascade == true) wrap(source).delete()
            else synchronized(this) { unlink(source, key, entity) }
        }
    }

    /**
     * Only required and requireIf fields are checked here, and only for a value that is present
     * and not blank; Xodus-DNQ also enforces other constraints, such as unique values, which pass
     * unchecked in this stub.
     */
    fun checkConstraints(entity: StoredEntity) {
        val xd = wrap(entity)
        metas[xd.javaClass]?.values?.forEach { meta ->
            if (meta.required || meta.requireIf.any { it(xd) }) {
                val value = synchronized(this) {
                    if (meta.kind == XdPropKind.SIMPLE) entity.props[meta.key] else entity.links[meta.key]?.firstOrNull()
                }
                if (value == null || value is String && value.isBlank()) {
                    throw ConstraintsValidationException(UserConstraintValidationException("${entity.type}.${meta.name} is required"))
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun notify(added: List<StoredEntity>, updated: List<StoredEntity>, removed: List<StoredEntity>, beforeConstraints: Boolean) {
        for (listener in listeners) {
            listener as SelfRegisteredXdListener<XdEntity>
            added.map { wrap(it) }.filter { listener.accepts(it) }.forEach {
                if (beforeConstraints) listener.addedSyncBeforeConstraints(it) else listener.addedSync(it)
            }
            updated.map { wrap(it) }.filter { listener.accepts(it) }.forEach {
                val old = wrap(it.stored.flushing!!)
                if (beforeConstraints) listener.updatedSyncBeforeConstraints(old, it) else listener.updatedSync(old, it)
            }
            removed.map { wrap(it) }.filter { listener.accepts(it) }.forEach { listener.removedSync(it) }
        }
    }
}
