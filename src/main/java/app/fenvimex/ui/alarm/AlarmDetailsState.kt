package app.fenvimex.ui.alarm

import app.fenvimex.data.alarms.LocalAlarm

/** The alarm being shown, once loaded; [alarm] is null when
 * the store has no alarm with that id. */
data class AlarmDetailsState(
    val loaded: Boolean = false,
    val alarm: LocalAlarm? = null,
)
