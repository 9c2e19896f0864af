// Stand-in for YouTrack's web-scope marker: a bean of one server instance (there is one here: a plain singleton).
package jetbrains.youtrack.api.webr

annotation class LocalScoped
