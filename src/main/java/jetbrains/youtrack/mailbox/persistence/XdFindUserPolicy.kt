/*
 * Maps a sender email to a user by trying, in order, the document's reporter, then a local user
 * with a verified matching email, then a Hub account with a verified matching email. When all
 * three miss, it falls back to the subclass's resolveUnknownUser. Every user found by the lookups
 * comes back with a null second element. Only the fallback decides the result when nothing
 * matches. The Hub step runs only when the local query finds nobody and Ring integration is
 * enabled.
 */
package jetbrains.youtrack.mailbox.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.persistent.security.ringApi
import jetbrains.youtrack.api.heldesk.helpdeskReporterService
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

abstract class XdFindUserPolicy(entity: Entity) : XdFromPolicy(entity) {
    companion object: XdNaturalEntityType<XdFindUserPolicy>("FindUserPolicy", TransientStoreContainer)

    override fun resolveUser(document: XdProjectDocument?, name: String?, email: String): Pair<XdUser?, String?> {
        /**
         * If document or reporter is null, the safe call yields null and equals returns false, so
         * the !! below is reached only with a non-null reporter.
         */
        if (email.equals(document?.reporter?.email, ignoreCase = true)) {
            val reporter = document!!.reporter
            if (reporter.isEmailVerified) {
                return Pair(reporter, null)
            } else {
                // The helpdesk service returns the user to use for this unverified reporter. That
                // returned user, not necessarily the same entity, is flagged verified before being
                // returned.
                val verifiedReporter = helpdeskReporterService.onReporterEmailVerified(reporter)
                verifiedReporter.isEmailVerified = true
                return Pair(verifiedReporter, null)
            }
        }
        var resolvedUser: XdUser? = null
        /**
         * Only users whose email is already verified qualify. If several share the address,
         * whichever the query yields first is taken.
         */
        resolvedUser = XdUser
                .query(
                        XdUser::email.eq(email) and XdUser::isEmailVerified.eq(true))
                .firstOrNull()
        // Not found locally: look for a Hub user with this verified email
        if (resolvedUser == null && ringConfig.isEnabled) {
            val ringClient = ringApi.ringClient
            val userClient = ringClient.userClient
            // The query text is built by plain interpolation of the address. The page requests
            // only the ID and the email and verified fields of profile and details, which the
            // filter below reads.
            val filter = Filter().query("email: $email")
            val users = userClient.getUserPage(filter,
                    Partial.user(
                            Partial.User.ID,
                            Partial.User.PROFILE(
                                    Partial.Profile.EMAIL(
                                            Partial.Email.EMAIL,
                                            Partial.Email.VERIFIED)),
                            Partial.User.DETAILS(
                                    Partial.Details.EMAIL(
                                            Partial.Email.EMAIL,
                                            Partial.Email.VERIFIED)))).users
            // Each returned Hub user is rechecked here. It is kept if its profile email matches
            // ignoring case and is verified, or if any details entry does. Null details count as
            // no match.
            val usersWithThisEmail = users
                    .filter { u ->
                        (email.equals(u.profile?.email?.email, ignoreCase = true) && u.profile?.email?.isVerified == true) || (u.details?.any { d ->
                            email.equals(d.email?.email, ignoreCase = true) && d.email?.isVerified == true
                        } ?: false)
                    }
            if (usersWithThisEmail.isNotEmpty()) {
                val hubUser = usersWithThisEmail[0]
                // Only the first matching Hub user is used, and a missing ID leaves resolvedUser
                // null so the fallback still runs.
                resolvedUser = hubUser.id?.let { hubUuidResolver.resolveUser(it) }
            }
        }
        return resolvedUser?.let { Pair(it, null) } ?: resolveUnknownUser(name, email)
    }

    /**
     * Called only after every lookup misses. The returned user may be null.
     */
    abstract fun resolveUnknownUser(name: String?, email: String): Pair<XdUser?, String?>
}
