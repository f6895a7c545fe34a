package app.fenvimex.ui

import kotlinx.serialization.Serializable

/** Who wakes the user with the alarm [alarmId], which rings at [time] on [weekdays]. */
@Serializable data class AccessRoute(val alarmId: Long, val time: String, val weekdays: Int)
