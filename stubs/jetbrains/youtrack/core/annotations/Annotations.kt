// Stand-in for YouTrack core's annotations: markers for the scripting API docs, the plug-in sandbox and local-scoped beans.
package jetbrains.youtrack.core.annotations

annotation class ApiClass

annotation class ApiDoc(val value: String)

annotation class ApiDocReturns(val value: String)

annotation class ApiJsIgnore

annotation class ApiMethod(val scopes: Array<String> = [])

annotation class PluginSandbox

/** A bean of one server instance (there is one here: a plain singleton). */
annotation class LocalScoped
