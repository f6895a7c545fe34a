package app.fenvimex.diag

import android.app.NotificationManager

/** Режим «Не беспокоить» глазами будильника. */
enum class DndMode {
    Off,
    AlarmsAllowed,
    TotalSilence;

    companion object {
        /** From [NotificationManager.getCurrentInterruptionFilter]. */
        fun from(filter: Int): DndMode = when (filter) {
            NotificationManager.INTERRUPTION_FILTER_NONE -> TotalSilence
            NotificationManager.INTERRUPTION_FILTER_PRIORITY,
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> AlarmsAllowed
            else -> Off
        }
    }
}
