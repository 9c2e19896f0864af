// Stand-in for YouTrack's main module helpers: settings (see jetbrains.charisma.main.config), principalManager, isNotEmpty.
package jetbrains.charisma.main

typealias ConfigurationParameter = jetbrains.charisma.main.config.ConfigurationParameter

typealias ConfigurationUtil = jetbrains.charisma.main.config.ConfigurationUtil

val principalManager get() = jetbrains.youtrack.core.security.principalManager

fun Collection<*>?.isNotEmpty(): Boolean = this != null && size > 0
