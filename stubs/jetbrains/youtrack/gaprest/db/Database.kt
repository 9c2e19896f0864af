// Stand-in for GAP-REST's database views: a REST view over an entity of the in-memory store (kotlinx.dnq.store),
// the registry of views (found on the class path) and the child collections of views.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.gaprest.db.util.find
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import kotlinx.dnq.store.StoredEntity
import kotlinx.dnq.store.XdPropKind
import kotlinx.dnq.store.XdStore
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter
import java.lang.reflect.Modifier
import javax.ws.rs.BadRequestException
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.memberProperties

/** A view over a stored entity (see [XodusDatabase.wrap]), or one parsed from JSON that names one by its `id`. */
abstract class DatabaseEntity : jetbrains.gap.resource.Entity() {
    private var stored: TransientEntity? = null

    val entity: TransientEntity get() = stored ?: throw BadRequestException("${javaClass.simpleName} is not stored")

    open val xdEntity: XdEntity get() = entity.toXd()

    internal fun bind(entity: Entity) = also { stored = entity as TransientEntity }

    internal val gapId: String? get() = stored?.toIdString() ?: gapFields["id"] as String?

    override fun isAccessible() = xdEntity.isAccessible(Operation.READ)

    override fun canUpdate() = canAccess() && xdEntity.isAccessible(Operation.UPDATE)

    @Suppress("UNCHECKED_CAST")
    private fun xdProperty(key: String) = xdEntity::class.memberProperties.firstOrNull { it.name == key } as KProperty1<XdEntity, Any?>?
        ?: throw IllegalStateException("${xdEntity.javaClass.simpleName} has no $key")

    internal fun xdValue(key: String): Any? = xdProperty(key).get(xdEntity)

    override fun readField(name: String, key: String, type: Class<*>?): Any? =
        if (gapParsed) super.readField(name, key, type) else XodusDatabase.toView(xdValue(key), type)

    override fun writeField(name: String, key: String, value: Any?) {
        if (gapParsed) return super.writeField(name, key, value)
        val current = xdValue(key)
        if (current is XdMutableQuery<*>) {
            @Suppress("UNCHECKED_CAST")
            current as XdMutableQuery<XdEntity>
            val targets = (value as Collection<*>).map { XodusDatabase.toXd(it) as XdEntity }
            val children = XdStore.meta(entity as StoredEntity, key)?.kind == XdPropKind.CHILD
            current.toList().filter { it !in targets }.forEach { current.remove(it); if (children) it.delete() }
            targets.filter { it !in current.toList() }.forEach { current.add(it) }
        } else {
            @Suppress("UNCHECKED_CAST")
            (xdProperty(key) as KMutableProperty1<XdEntity, Any?>).set(xdEntity, XodusDatabase.toXd(value))
        }
    }
}

/** The store as GAP sees it: views over its entities. */
object XodusDatabase {
    @Suppress("UNCHECKED_CAST")
    private val views: List<Class<out DatabaseEntity>> by lazy {
        val scanner = object : ClassPathScanningCandidateComponentProvider(false) {
            // an abstract view (UserJob) is the view of its entity type: requests name their concrete view by `$type`
            override fun isCandidateComponent(beanDefinition: AnnotatedBeanDefinition) = beanDefinition.metadata.isIndependent
        }
        scanner.addIncludeFilter(AssignableTypeFilter(DatabaseEntity::class.java))
        scanner.findCandidateComponents("jetbrains").map { Class.forName(it.beanClassName, false, javaClass.classLoader) as Class<out DatabaseEntity> }
    }

    fun <T : DatabaseEntity> wrap(type: Class<T>, entity: Entity): T = type.getDeclaredConstructor().newInstance().also { it.bind(entity) }

    /** The entity class a view shows: the type of its `xdEntity`. */
    fun xdClassOf(view: Class<*>): Class<*> = view.getMethod("getXdEntity").returnType

    fun xdTypeOf(view: Class<*>): XdEntityType<*> = xdClassOf(view).kotlin.companionObjectInstance as XdEntityType<*>

    /** The view that lists and links show for an entity class (or its nearest superclass that has one). */
    fun viewOf(xdClass: Class<*>): Class<out DatabaseEntity>? = generateSequence(xdClass) { it.superclass }
        .takeWhile { it != XdEntity::class.java }
        .firstNotNullOfOrNull { xd -> views.filter { xdClassOf(it) == xd }.minByOrNull { it.isAnnotationPresent(SecondarySerializer::class.java) } }

    fun viewNamed(name: String): Class<out DatabaseEntity>? = views.firstOrNull { it.simpleName == name }

    @Suppress("UNCHECKED_CAST")
    internal fun toView(value: Any?, type: Class<*>?): Any? = when (value) {
        is XdEntity -> {
            val view = viewOf(value.javaClass)?.takeIf { type == null || type.isAssignableFrom(it) }
                ?: type?.takeIf { !Modifier.isAbstract(it.modifiers) } ?: throw IllegalStateException("No view of ${value.javaClass.simpleName}")
            wrap(view as Class<DatabaseEntity>, value.entity)
        }
        is XdQuery<*> -> value.asSequence().map { toView(it, type) }.toList()
        else -> value
    }

    internal fun toXd(value: Any?): Any? = if (value is DatabaseEntity) value.find().xdEntity else value
}

/** The views of the entities that a view's link [name] holds. */
open class ChildDatabaseEntities<R : DatabaseEntity, E>(val source: R, val name: String, val oppositeName: String?, val type: Class<*>) :
    AbstractCollection<E>() {
    val iterable: Iterable<Entity> get() = (source.xdValue(name) as XdQuery<*>).asSequence().map { it.entity }.toList()

    override val size: Int get() = iterable.count()

    override fun iterator(): Iterator<E> = DatabaseEntityIterator(this, iterable.iterator())
}

open class DatabaseEntityIterator<E>(val collection: ChildDatabaseEntities<*, E>, val sourceIterator: Iterator<*>) : Iterator<E> {
    override fun hasNext() = sourceIterator.hasNext()

    @Suppress("UNCHECKED_CAST")
    override fun next(): E = XodusDatabase.toView((sourceIterator.next() as Entity).toXd(), collection.type) as E
}
