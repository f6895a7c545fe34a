/*
 * Login credentials for serialization; deviceName is written under the key device_name, while
 * email and password keep their names.
 */
package app.fenvimex.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    @SerialName("device_name") val deviceName: String
)
