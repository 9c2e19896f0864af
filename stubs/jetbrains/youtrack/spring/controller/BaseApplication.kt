// Stand-in for YouTrack's web application: the current HTTP request of the thread and the web scope's servlet context.
package jetbrains.youtrack.spring.controller

import java.lang.reflect.Proxy
import javax.servlet.ServletContext

object BaseApplication {
    /** What the plug-in reads of an HTTP request: its query parameters. */
    class Request(private val parameters: Map<String, List<String>>) {
        fun getParameterMap(): Map<String, List<String>> = parameters
    }

    private val current = ThreadLocal<Request?>()

    fun getRequest(): Request? = current.get()

    /** Set by the REST layer for the request being served on this thread; null when it is done. */
    fun setRequest(request: Request?) = if (request == null) current.remove() else current.set(request)
}

object WebLocalScope {
    class Container {
        /** A servlet context whose init parameters are JVM system properties (there is no servlet container). */
        val context = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ServletContext::class.java)) { _, method, args ->
            if (method.name == "getInitParameter") System.getProperty(args[0] as String) else null
        } as ServletContext
    }

    val container = Container()
}
