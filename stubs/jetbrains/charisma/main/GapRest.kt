// Stand-in for YouTrack's REST plumbing: the store GAP resources use, the view's entity delegate, and the filter
// that runs each request as its user (HTTP Basic login, no password check; else `root`) in one store transaction.
package jetbrains.charisma.main

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.spring.controller.BaseApplication
import kotlinx.dnq.XdEntity
import kotlinx.dnq.store.XdStore
import kotlinx.dnq.toXd
import org.glassfish.jersey.internal.inject.AbstractBinder
import org.glassfish.jersey.server.ContainerRequest
import org.glassfish.jersey.server.model.Invocable
import org.glassfish.jersey.server.spi.internal.ResourceMethodInvocationHandlerProvider
import org.springframework.stereotype.Component
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.util.Base64
import javax.ws.rs.NotAuthorizedException
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.container.PreMatching
import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.ext.Provider
import kotlin.properties.ReadOnlyProperty

val gapStoreProvider: XodusDatabase get() = XodusDatabase

/** The view's stored entity, as the type of the property. */
fun <T : XdEntity> entityDelegate() = ReadOnlyProperty<DatabaseEntity, T> { thisRef, _ -> thisRef.entity.toXd() }

fun entityDelegate(owner: DatabaseEntity): Lazy<XdEntity> = lazy { owner.entity.toXd<XdEntity>() }

@Provider
@PreMatching
@Component
class YouTrackTransactionalFilter : ContainerRequestFilter, ContainerResponseFilter, ResourceMethodInvocationHandlerProvider, Feature {
    /** Jersey takes the resource method invocation handler provider from its injection bindings. */
    override fun configure(context: FeatureContext): Boolean {
        context.register(object : AbstractBinder() {
            override fun configure() {
                bind(this@YouTrackTransactionalFilter).to(ResourceMethodInvocationHandlerProvider::class.java)
            }
        })
        return true
    }

    override fun filter(request: ContainerRequestContext) {
        current.set(request)
        BaseApplication.setRequest(BaseApplication.Request(request.uriInfo.queryParameters))
    }

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        current.remove()
        BaseApplication.setRequest(null)
    }

    /** Each resource method runs in [inRequest]. */
    override fun create(method: Invocable) = InvocationHandler { resource, javaMethod, args ->
        try {
            inRequest {
                try {
                    javaMethod.invoke(resource, *args.orEmpty())
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
        } catch (e: Throwable) {
            throw InvocationTargetException(e)
        }
    }

    companion object {
        private val current = ThreadLocal<ContainerRequestContext?>()

        /** Runs [block] as the user that [authorization] names, in one store transaction. */
        fun <T> inRequest(authorization: String? = current.get()?.getHeaderString(HttpHeaders.AUTHORIZATION), block: () -> T): T {
            val login = authorization?.takeIf { it.startsWith("Basic ", true) }
                ?.let { String(Base64.getDecoder().decode(it.substring(6).trim())).substringBefore(':') }
            val user = transactional { XdUser.findUser(login ?: "root") }
            if (user == null && login != null) throw NotAuthorizedException("Basic realm=\"YouTrack\"")
            return principalManager.runAs(user) { transactional { block() } }
        }

        /** Undoes what the request's transaction changed so far; what the request does after it is saved as usual. */
        fun abortSession(@Suppress("UNUSED_PARAMETER") request: ContainerRequest) {
            XdStore.session()?.revert()
        }
    }
}
