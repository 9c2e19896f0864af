// Stand-in for YouTrack's hosted-mode API: a bean that can keep an idle hosted instance from being unloaded.
package jetbrains.youtrack.api.hosted

interface HostedAutoUnloadRestrictor {
    fun canAutoUnload(): Boolean
}
