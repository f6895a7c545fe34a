package app.fenvimex.data.api

import kotlinx.serialization.Serializable

/** The caller's own alarms and the alarms they were asked to record for. */
@Serializable
data class AlarmsResponse(
    val own: List<OwnAlarm>,
    val shared: List<SharedAlarm>,
)
