// Stand-in for YouTrack's main module helpers: ConfigurationUtil (see jetbrains.charisma.main.config), isNotEmpty.
package jetbrains.charisma.main

typealias ConfigurationUtil = jetbrains.charisma.main.config.ConfigurationUtil

fun Collection<*>?.isNotEmpty(): Boolean = this != null && size > 0
