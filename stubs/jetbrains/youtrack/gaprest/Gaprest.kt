// Stand-in for GAP-REST: the JSON of REST views (Jersey body reader and writer), singleton resources and the store.
package jetbrains.youtrack.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.NullNode
import jetbrains.charisma.main.YouTrackTransactionalFilter
import jetbrains.exodus.database.TransientEntity
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.store.XdStore
import org.springframework.stereotype.Component
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.core.UriInfo
import javax.ws.rs.ext.MessageBodyReader
import javax.ws.rs.ext.MessageBodyWriter
import javax.ws.rs.ext.Provider
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.javaSetter

val transientEntityStore: XdStore get() = XdStore

/** A resource of the one view of [type] over [getValue]: GET it, POST to update it. */
@Produces(MediaType.APPLICATION_JSON)
open class YouTrackSingletonResource<T : DatabaseEntity>(private val type: KClass<T>) : Resource<T> {
    override val entityClass: Class<*> get() = type.java

    open fun getValue(): TransientEntity = throw NotFoundException()

    @GET
    fun get(): T = XodusDatabase.wrap(type.java, getValue()).also { if (!it.canAccess()) throw ForbiddenException() }

    @POST
    fun update(entity: Entity?): T = get().also {
        if (!it.canUpdate()) throw ForbiddenException()
        it.updateFrom(entity ?: throw BadRequestException("No entity given"))
    }
}

/**
 * Reads and writes REST views (and lists of them) as JSON: `id`, `$type` and the view's public properties, but those
 * whose getter is @JsonIgnore (read from a body only if the setter is @JsonProperty). Query parameter `fields`
 * (`id,name,rules(id,name)`) picks what is written; without it a view shows all its properties, and the views it
 * links to their plain values. A body's view is of its `$type`, else of the declared class, else of the resource's.
 */
@Provider
@Component
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class GapJsonProvider : MessageBodyReader<Any>, MessageBodyWriter<Any> {
    @field:Context
    private lateinit var uriInfo: UriInfo

    @field:Context
    private lateinit var headers: HttpHeaders

    override fun isReadable(type: Class<*>, genericType: Type?, annotations: Array<Annotation>?, mediaType: MediaType?) = isViews(type, genericType)

    override fun isWriteable(type: Class<*>, genericType: Type?, annotations: Array<Annotation>?, mediaType: MediaType?) = isViews(type, genericType)

    override fun readFrom(type: Class<Any>, genericType: Type?, annotations: Array<Annotation>?, mediaType: MediaType?,
                          httpHeaders: MultivaluedMap<String, String>?, entityStream: InputStream): Any {
        val node = try {
            mapper.readTree(entityStream)
        } catch (e: Exception) {
            throw BadRequestException(e.message)
        }
        if (node == null || node.isMissingNode) throw BadRequestException("No entity given")
        val fallback = (uriInfo.matchedResources.firstOrNull() as? Resource<*>)?.entityClass
        if (!Collection::class.java.isAssignableFrom(type)) return parseView(node, type, fallback)
        if (!node.isArray) throw BadRequestException("A list is expected")
        return node.map { parseView(it, elementOf(genericType)!!, fallback) }
    }

    override fun writeTo(value: Any, type: Class<*>?, genericType: Type?, annotations: Array<Annotation>?, mediaType: MediaType?,
                         httpHeaders: MultivaluedMap<String, Any>?, entityStream: OutputStream) {
        val fields = uriInfo.queryParameters.getFirst("fields")?.let { parseFields(it) }
        val json = YouTrackTransactionalFilter.inRequest(headers.getHeaderString(HttpHeaders.AUTHORIZATION)) { write(value, fields, true) }
        entityStream.write(mapper.writeValueAsBytes(json))
    }

    private fun elementOf(genericType: Type?) = (genericType as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
        .let { if (it is WildcardType) it.upperBounds[0] else it } as? Class<*>

    private fun isViews(type: Class<*>, genericType: Type?) = Entity::class.java.isAssignableFrom(type) ||
        Collection::class.java.isAssignableFrom(type) && elementOf(genericType)?.let { Entity::class.java.isAssignableFrom(it) } == true

    private fun parseView(node: JsonNode, declared: Class<*>, fallback: Class<*>? = null): Entity {
        if (!node.isObject) throw BadRequestException("An object is expected for ${declared.simpleName}")
        val type = listOfNotNull(node["\$type"]?.asText()?.let { XodusDatabase.viewNamed(it) }, declared, fallback)
            .firstOrNull { declared.isAssignableFrom(it) && !Modifier.isAbstract(it.modifiers) }
            ?: throw BadRequestException("\$type is required for ${declared.simpleName}")
        val view = type.getDeclaredConstructor().newInstance() as Entity
        view.gapParsed = true
        val properties = properties(type).filter { !ignored(it) || (it as? KMutableProperty1)?.javaSetter?.isAnnotationPresent(JsonProperty::class.java) == true }
            .associateBy { it.name }
        node.fields().forEach { (name, value) ->
            if (name == "id") view.gapFields[name] = value.asText()
            properties[name]?.let { view.gapFields[name] = parse(value, it.returnType) }
        }
        return view
    }

    private fun parse(node: JsonNode, type: KType?): Any? {
        val declared = (type?.classifier as? KClass<*>) ?: Any::class
        return when {
            node.isNull -> null
            node.isArray && Iterable::class.java.isAssignableFrom(declared.java) -> node.map { parse(it, type?.arguments?.firstOrNull()?.type) }
            Entity::class.java.isAssignableFrom(declared.java) -> parseView(node, declared.java)
            declared == String::class -> node.asText()
            declared == Int::class -> node.asInt()
            declared == Long::class -> node.asLong()
            declared == Boolean::class -> node.asBoolean()
            else -> mapper.treeToValue(node, declared.java)
        }
    }

    /** Writes [value]; [fields] as the `fields` parameter picks, else all of a [top] view, the plain values of others. */
    private fun write(value: Any?, fields: Map<String, Any>?, top: Boolean): JsonNode = when (value) {
        null -> NullNode.instance
        is Entity -> mapper.createObjectNode().also { node ->
            node.put("\$type", value.javaClass.simpleName)
            (value as? DatabaseEntity)?.gapId?.let { node.put("id", it) }
            for (property in properties(value.javaClass)) {
                if (ignored(property) || fields == null && !top && !plain(property)) continue
                @Suppress("UNCHECKED_CAST")
                val subfields = if (fields == null) null else fields[property.name] as Map<String, Any>? ?: continue
                val propertyValue = try {
                    property.get(value)
                } catch (e: Exception) {
                    val cause = if (e is InvocationTargetException) e.targetException else e
                    if (fields != null) throw cause else continue // a value asked for by default only is left out
                }
                node.set<JsonNode>(property.name, write(propertyValue, subfields, false))
            }
        }
        is Iterable<*>, is Sequence<*>, is Array<*> -> mapper.createArrayNode().also { node ->
            val values = if (value is Iterable<*>) value.asSequence() else if (value is Array<*>) value.asSequence() else value as Sequence<*>
            values.filter { it !is Entity || it.canAccess() }.forEach { node.add(write(it, fields, top)) }
        }
        else -> mapper.valueToTree(value)
    }

    private fun plain(property: KProperty1<*, *>) = property.returnType.classifier.let {
        it == String::class || it == Boolean::class || it == Int::class || it == Long::class || (it as? KClass<*>)?.java?.isEnum == true
    }

    private fun parseFields(text: String): Map<String, Any> {
        var at = 0
        fun level(): Map<String, Any> {
            val result = LinkedHashMap<String, Any>()
            val name = StringBuilder()
            fun add(value: Map<String, Any>) {
                if (name.isNotBlank()) result[name.trim().toString()] = value
                name.clear()
            }
            while (at < text.length) {
                when (val c = text[at++]) {
                    ',' -> add(emptyMap())
                    '(' -> add(level())
                    ')' -> break
                    else -> name.append(c)
                }
            }
            add(emptyMap())
            return result
        }
        return level()
    }

    companion object {
        private val mapper = ObjectMapper()
        private val cache = ConcurrentHashMap<Class<*>, List<KProperty1<Any, *>>>()

        @Suppress("UNCHECKED_CAST")
        private fun properties(type: Class<*>) = cache.getOrPut(type) {
            type.kotlin.memberProperties.filter { it.visibility == KVisibility.PUBLIC && it.name != "entity" && it.name != "xdEntity" } as List<KProperty1<Any, *>>
        }

        private fun ignored(property: KProperty1<*, *>) = property.javaGetter?.isAnnotationPresent(JsonIgnore::class.java) == true ||
            property.javaField?.isAnnotationPresent(JsonIgnore::class.java) == true
    }
}
