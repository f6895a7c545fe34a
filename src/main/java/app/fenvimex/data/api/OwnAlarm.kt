/*
 * Holds one alarm decoded by kotlinx.serialization, mapping snake_case keys to camelCase
 * properties.
 */
package app.fenvimex.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, time, weekdays and enabled are present; the other fields fall back to
 * defaults.
 */
@Serializable
data class OwnAlarm(
    val id: Long,
    val uuid: String = "",
    val time: String,
    val weekdays: Int,
    val enabled: Boolean,
    val people: List<AlarmPerson> = emptyList(),
    @SerialName("people_count") val peopleCount: Int = 0,
    @SerialName("ready_clips_count") val readyClipsCount: Int = 0,
    @SerialName("updated_at") val updatedAt: String? = null,
)
