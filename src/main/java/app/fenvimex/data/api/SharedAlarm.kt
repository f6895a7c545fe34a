/*
 * Maps a snake_case JSON alarm record with grant and alarm ids onto properties.
 */
package app.fenvimex.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SharedAlarm(
  @SerialName("grant_id") val grantId: Long,
  @SerialName("alarm_id") val alarmId: Long,
  @SerialName("owner_name") val ownerName: String,
  val time: String,
  val weekdays: Int,
  val enabled: Boolean,
  @SerialName("my_clip") val myClip: ClipInfo? = null,
)
