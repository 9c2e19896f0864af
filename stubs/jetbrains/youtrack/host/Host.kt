// Stand-in for the YouTrack server that loads the plug-in: at start it does what the host does for a plug-in, and no
// more: the Spring context, the entity model, the `root` admin and the mailbox user, refactorings, lifecycle
// listeners, cron schedulings, and Jersey on http://localhost:<port>/api/ (JVM system property
// `jetbrains.youtrack.port`, 8080 by default). The data is kept between runs in the file that the JVM system property
// `jetbrains.youtrack.dataFile` names, if set: read at start, written at stop. `mvn exec:java` runs [main].
package jetbrains.youtrack.host

import jetbrains.charisma.main.YouTrackTransactionalFilter
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.GapJsonProvider
import jetbrains.youtrack.gaprest.mappers.GapExceptionMapper
import jetbrains.youtrack.mailbox.persistence.XdMailboxUser
import jetbrains.youtrack.refactoring.RefactoringList
import jetbrains.youtrack.scheduling.LocalCronScheduling
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdModelPlugin
import kotlinx.dnq.store.XdStore
import mu.KotlinLogging
import org.glassfish.grizzly.http.server.HttpServer
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.ServerProperties
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter
import java.io.Closeable
import java.io.File
import java.net.URI
import javax.ws.rs.Path
import javax.ws.rs.ext.ExceptionMapper

private val logger = KotlinLogging.logger {}

/** Jersey warns that resources registered as instances are no providers: they are not meant to be. */
private val jerseyProviders = java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers").apply {
    level = java.util.logging.Level.SEVERE
}

class Host(port: Int) : Closeable {
    private val dataFile = System.getProperty("jetbrains.youtrack.dataFile")?.let { File(it) }?.also { XdStore.load(it) }
    val context = AnnotationConfigApplicationContext("jetbrains")
    private val server: HttpServer

    init {
        logger.info { "Spring context up: ${context.beanDefinitionCount} beans" }
        registerModel()
        transactional {
            XdUser.findUser("root") ?: XdUser.new { login = "root"; fullName = "Root"; admin = true }
            XdMailboxUser.get()
        }
        context.getBeansOfType(RefactoringList::class.java).values.forEach { it.applyAll() }
        context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { transactional { _ -> it.start() } }
        context.getBeansOfType(LocalCronScheduling::class.java).values.forEach {
            it.reschedule()
            logger.info { "Scheduled ${it.javaClass.simpleName} on cron ${it.cron}" }
        }
        val config = ResourceConfig().property(ServerProperties.WADL_FEATURE_DISABLE, true)
        context.getBeansWithAnnotation(Path::class.java).values.forEach { config.register(it) }
        context.getBeansOfType(ExceptionMapper::class.java).values.forEach { config.register(it) }
        listOf(YouTrackTransactionalFilter::class.java, GapJsonProvider::class.java).forEach { config.register(context.getBean(it)) }
        listOf(ProjectsResource(), UsersResource(), IssuesResource(), UserJobsResource()).forEach { config.register(it) }
        server = GrizzlyHttpServerFactory.createHttpServer(URI("http://localhost:$port/api/"), config)
        applicationStateHolder.set(ApplicationState.RUNNING)
        logger.info { "Serving http://localhost:$port/api/" }
    }

    /** Loads every entity type (their enum values are made) and names the extensions that plug-ins add. */
    private fun registerModel() {
        val scanner = ClassPathScanningCandidateComponentProvider(false)
        scanner.addIncludeFilter(AssignableTypeFilter(XdEntity::class.java))
        scanner.findCandidateComponents("jetbrains").forEach { Class.forName(it.beanClassName, true, javaClass.classLoader) }
        val extensions = context.getBeansOfType(XdModelPlugin::class.java).values.flatMap { it.typeExtensions }.map { it.name }
        logger.info { "Entity model: ${XdModel.typeNames(XdEntity::class.java).size} types, plug-in extensions $extensions" }
    }

    override fun close() {
        applicationStateHolder.set(ApplicationState.SHUTTING_DOWN)
        server.shutdownNow()
        context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.stop() }
        context.close()
        dataFile?.let { XdStore.save(it) }
    }
}

fun main() {
    val host = Host(Integer.getInteger("jetbrains.youtrack.port", 8080))
    Runtime.getRuntime().addShutdownHook(Thread { host.close() })
    Thread.currentThread().join()
}
