// Stand-in for the older ServiceLocator of YouTrack's Spring runtime: the same as jetbrains.youtrack.spring.runtime's.
package jetbrains.springframework.configuration.runtime

typealias ServiceLocator = jetbrains.youtrack.spring.runtime.ServiceLocator
