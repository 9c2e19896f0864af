// Stand-in for YouTrack's ServiceLocator: looks beans up in the program's Spring context.
package jetbrains.youtrack.spring.runtime

import org.springframework.beans.factory.config.BeanFactoryPostProcessor
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.stereotype.Component

object ServiceLocator {
    /** The program's context: set by [ServiceLocatorBinder] when the context starts (or by the launcher). */
    @Volatile
    lateinit var context: ApplicationContext

    fun getBean(name: String): Any = context.getBean(name)

    @JvmName("getTypedBean")
    inline fun <reified T : Any> getBean(name: String): T = context.getBean(name, T::class.java)

    inline fun <reified T : Any> getBean(): T = context.getBean(T::class.java)
}

/** Hands the context to [ServiceLocator]; made before the other beans, as a factory post-processor. */
@Component
class ServiceLocatorBinder : ApplicationContextAware, BeanFactoryPostProcessor {
    override fun setApplicationContext(applicationContext: ApplicationContext) {
        ServiceLocator.context = applicationContext
    }

    override fun postProcessBeanFactory(beanFactory: ConfigurableListableBeanFactory) {}
}
