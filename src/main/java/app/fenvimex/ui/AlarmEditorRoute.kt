package app.fenvimex.ui

import kotlinx.serialization.Serializable

/** Alarm editor for the alarm with id [alarmId]. */
@Serializable data class AlarmEditorRoute(val alarmId: Long)
