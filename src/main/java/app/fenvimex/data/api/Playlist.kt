/*
 * Serializable playlist that ties a list of clips to one alarm; alarmId reads the JSON key
 * alarm_id.
 */
package app.fenvimex.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Playlist(
    @SerialName("alarm_id") val alarmId: Long,
    val clips: List<PlaylistClip>,
)
