/*
 * User-finding policy that creates a new account when a name and email match no existing user.
 * resolveUnknownUser builds the user from the email's local part, picks its type from the mapped
 * project's type, assigns a generated password and passes it through the Ring importer. It returns
 * the imported user with the plain password, or two nulls when the Ring configuration is
 * read-only.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.youtrack.api.ring.RingImporter
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.api.statistics.StatisticsService
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdNaturalEntityType

class XdAutoCreateUserPolicy(entity: Entity) : XdFindUserPolicy(entity) {
    companion object : XdNaturalEntityType<XdAutoCreateUserPolicy>("AutoCreateUserPolicy", TransientStoreContainer) {
    }

    override fun resolveUnknownUser(name: String?, email: String): Pair<XdUser?, String?> {
        // Read-only Ring configuration forbids creating accounts, so neither a user nor a password
        // is returned.
        if (ringConfig.isReadOnly) {
            return Pair(null, null)
        }

        statisticsService.logServerEvent(ServiceLocator.getBean("autocreatedReporter") as StatisticsProvider)

        val user = XdUser.new {
            // The login base is the text before the first '@'; an email with no '@' is used whole.
            login = findUniqueUserLogin(email.split("@").first())
            this.email = email
            // With no name given, the full name falls back to the unique login.
            fullName = name ?: login
            emailVerified = true
        }

        user.type = resolveUnknownUserType()

        val password = PasswordGenerator.generate()
        PasswordGenerator.setFor(user, password)

        val importerName = RingImporter::class.java.simpleName
        val prefix = importerName.take(1).lowercase()

        // The bean name is the importer's simple class name with its first letter lowercased, i.e.
        // the default Spring bean name.
        val importer = ServiceLocator.getBean(prefix + importerName.drop(1)) as RingImporter
        val newUser = importer.importUser(user)

        return Pair(newUser, password)
    }

    /**
     * Helpdesk projects get reporter accounts and default projects standard users; any other
     * project type throws.
     */
    private fun resolveUnknownUserType() = when (mailMapping.project.type) {
        XdProjectType.HELPDESK -> XdUserType.REPORTER
        XdProjectType.DEFAULT -> XdUserType.STANDARD_USER
        else -> throw IllegalStateException("Unknown project type")
    }

    /**
     * Appends 1, 2, … to the fixed base until no user has that login. For example, if "base" and
     * "base1" are taken, it returns "base2". The result is passed through LoginUtils.fix once
     * more.
     */
    private fun findUniqueUserLogin(loginBase: String): String {
        val fixedBase = LoginUtils.fix(loginBase)!!
        var login = fixedBase
        var uniqueSuffix = 0
        while (XdUser.findUser(login) != null) {
            ++uniqueSuffix
            login = fixedBase + uniqueSuffix
        }
        return LoginUtils.fix(login)!!
    }
}
