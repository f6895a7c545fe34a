/*
 * Holds invitation data, renaming the snake_case keys expires_at and owner_name; expiry and time
 * stay strings, and weekdays a plain Int.
 */
package app.fenvimex.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Invitation(
    val code: String,
    val link: String,
    @SerialName("expires_at") val expiresAt: String,
    val usable: Boolean,
    @SerialName("owner_name") val ownerName: String,
    val time: String,
    val weekdays: Int,
)
