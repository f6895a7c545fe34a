package app.fenvimex.data.api

import kotlinx.serialization.Serializable

/** Answer to register and login: the bearer token and the signed-in account. */
@Serializable
data class AuthResponse(
    val token: String,
    val user: Account,
)
