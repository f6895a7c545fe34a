/*
 * Registration payload for kotlinx.serialization, with deviceName sent under the snake_case key
 * device_name.
 */
package app.fenvimex.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
  val name: String,
  val email: String,
  val password: String,
  @SerialName("device_name") val deviceName: String,
)
