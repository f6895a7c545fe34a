/*
 * Wrapper for a response whose only field, user, decodes into an Account.
 */
package app.fenvimex.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(val user: Account)
