// Stand-in for YouTrack's configuration: settings are JVM system properties.
package jetbrains.charisma.main.config

object ConfigurationParameter {
    fun getParameter(name: String): String? = System.getProperty(name)

    fun getParameter(name: String, default: String): String = System.getProperty(name, default)
}

object ConfigurationUtil {
    /** Hosted (cloud) mode: system property `jetbrains.youtrack.hosted`, false by default. */
    fun isYoutrackHosted(): Boolean = java.lang.Boolean.getBoolean("jetbrains.youtrack.hosted")

    fun getSupportEmail(): String? = System.getProperty("jetbrains.youtrack.supportEmail")
}
