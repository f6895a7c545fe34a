package app.fenvimex.data.rings

import app.fenvimex.data.alarms.LocalClip

import kotlinx.serialization.Serializable

/** One firing of an alarm and the clips kept for it. */
@Serializable
data class Ring(
    val alarmId: Long,
    val firedAt: Long,
    val clips: List<LocalClip>,
)
