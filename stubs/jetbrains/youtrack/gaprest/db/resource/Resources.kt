// Stand-in for GAP-REST's entity resources: JAX-RS resources that list, get, create (POST), update (POST {id}) and
// delete the views of an entity type, and reach their sub-resources (`{id}/<field>`).
package jetbrains.youtrack.gaprest.db.resource

import jetbrains.charisma.main.YouTrackTransactionalFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.gapKey
import jetbrains.gap.resource.metadata.ResourceFactory
import jetbrains.gap.resource.metadata.fieldMeta
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import javax.ws.rs.BadRequestException
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.full.memberProperties

@Produces(MediaType.APPLICATION_JSON)
open class XodusRootEntitySequenceResource(@Suppress("UNUSED_PARAMETER") store: XodusDatabase, private val xdType: XdEntityType<*>?) :
    Resource<DatabaseEntity> {

    @Suppress("UNCHECKED_CAST")
    override val entityClass: Class<out DatabaseEntity>
        get() = XodusDatabase.viewOf(xdType!!.entityClass) ?: throw IllegalStateException("No view of ${xdType.entityType}")

    open fun getAll(): Sequence<DatabaseEntity> = xdType!!.all().asSequence().map { XodusDatabase.toView(it, entityClass) as DatabaseEntity }

    open fun assertAccess() {}

    open fun assertUpdateAccess() = assertAccess()

    open fun doCreate(entity: Entity): DatabaseEntity = newEntity(entity).also { it.updateFrom(entity) }

    open fun doDelete(entity: DatabaseEntity) = entity.xdEntity.delete()

    /** A new stored entity of the parsed view's class (or of this resource's). */
    protected fun newEntity(entity: Entity): DatabaseEntity {
        @Suppress("UNCHECKED_CAST")
        val view = (if (entityClass.isAssignableFrom(entity.javaClass)) entity.javaClass else entityClass) as Class<out DatabaseEntity>
        return XodusDatabase.wrap(view, XodusDatabase.xdTypeOf(view).new().entity)
    }

    protected fun item(id: String) = getAll().firstOrNull { it.entity.toIdString() == id }?.takeIf { it.canAccess() } ?: throw NotFoundException()

    private fun updatable(item: DatabaseEntity) = item.also { if (!it.canUpdate()) throw ForbiddenException() }

    @GET
    fun list(): List<DatabaseEntity> {
        assertAccess()
        return getAll().filter { it.canAccess() }.toList()
    }

    @GET
    @Path("{id}")
    fun get(@PathParam("id") id: String): DatabaseEntity {
        assertAccess()
        return item(id)
    }

    @POST
    fun create(entity: Entity?): DatabaseEntity {
        assertUpdateAccess()
        return updatable(doCreate(entity ?: throw BadRequestException("No entity given")))
    }

    @POST
    @Path("{id}")
    fun update(@PathParam("id") id: String, entity: Entity?): DatabaseEntity {
        assertUpdateAccess()
        return updatable(item(id)).also { it.updateFrom(entity ?: throw BadRequestException("No entity given")) }
    }

    @DELETE
    @Path("{id}")
    fun delete(@PathParam("id") id: String) {
        assertUpdateAccess()
        doDelete(updatable(item(id)))
    }

    @Path("{id}/{field}")
    fun subresource(@PathParam("id") id: String, @PathParam("field") field: String): Any = YouTrackTransactionalFilter.inRequest {
        assertAccess()
        subresource(item(id), field) ?: throw NotFoundException()
    }

    /** The resource of [item]'s link [field], if it has one. */
    protected open fun subresource(item: DatabaseEntity, field: String): Any? =
        fieldMeta(item.javaClass, field)?.let { meta -> meta.resource?.create(item, field, meta.type!!) }
}

/** The views a link [field] of [parent] holds, as a resource; a view created here is added to them. */
class ChildSequenceResource private constructor(private val parent: DatabaseEntity, private val field: String, private val type: Class<*>) :
    XodusRootEntitySequenceResource(XodusDatabase, null) {
    companion object {
        fun of(parent: Entity, field: String, type: Class<*>) = ChildSequenceResource(parent as DatabaseEntity, field, type)
    }

    @Suppress("UNCHECKED_CAST")
    override val entityClass get() = type as Class<out DatabaseEntity>

    @Suppress("UNCHECKED_CAST")
    override fun getAll() = (parent.javaClass.kotlin.memberProperties.first { it.name == field }.get(parent) as Collection<DatabaseEntity>).asSequence()

    override fun assertAccess() {
        if (!parent.canAccess()) throw NotFoundException()
    }

    override fun assertUpdateAccess() {
        if (!parent.canUpdate()) throw ForbiddenException()
    }

    override fun doCreate(entity: Entity) = newEntity(entity).also {
        parent.writeField(field, gapKey(parent.javaClass, field), getAll().toList() + it)
        it.updateFrom(entity)
    }
}

/** Reaches the views of a children link of the element type its field declares. */
class ChildLinkSequenceResourceFactory : ResourceFactory {
    override fun create(parent: Entity, name: String, type: Class<*>): Any = ChildSequenceResource.of(parent, name, type)
}

/** Reaches the [type] views of a children link. */
class ChildEntitySequenceResourceFactory(private val type: Class<*>) : ResourceFactory {
    override fun create(parent: Entity, name: String, type: Class<*>): Any = ChildSequenceResource.of(parent, name, this.type)
}
