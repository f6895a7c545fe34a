/*
 * Serializable response body that carries one shared alarm under the key alarm.
 */
package app.fenvimex.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AcceptResponse(
    val alarm: SharedAlarm,
)
