// Stand-in for the Hub client's accounts API: Hub is not here, so a user search finds nothing.
package jetbrains.jetpass.client.accounts

import jetbrains.jetpass.client.Filter

/** The fields a Hub request asks for. */
class Partial(val name: String, vararg val fields: Partial) {
    companion object {
        fun user(vararg fields: Partial) = Partial("user", *fields)
    }

    object User {
        val ID = Partial("id")

        fun PROFILE(vararg fields: Partial) = Partial("profile", *fields)

        fun DETAILS(vararg fields: Partial) = Partial("details", *fields)
    }

    object Profile {
        fun EMAIL(vararg fields: Partial) = Partial("email", *fields)
    }

    object Details {
        fun EMAIL(vararg fields: Partial) = Partial("email", *fields)
    }

    object Email {
        val EMAIL = Partial("email")
        val VERIFIED = Partial("verified")
    }
}

class EmailJSON(val email: String?, val isVerified: Boolean?)

class ProfileJSON(val email: EmailJSON?)

class DetailsJSON(val email: EmailJSON?)

class UserJSON(val id: String?, val profile: ProfileJSON?, val details: List<DetailsJSON>?)

class UserPage(val users: List<UserJSON>)

class UserClient {
    /**
     * The filter and partial are ignored here; the Hub client sends both with its request.
     */
    fun getUserPage(filter: Filter, partial: Partial): UserPage = UserPage(emptyList())
}

class RingClient {
    val userClient = UserClient()
}
