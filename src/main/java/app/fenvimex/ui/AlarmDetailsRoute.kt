package app.fenvimex.ui

import kotlinx.serialization.Serializable

/** Details of the alarm with id [alarmId]. */
@Serializable data class AlarmDetailsRoute(val alarmId: Long)
