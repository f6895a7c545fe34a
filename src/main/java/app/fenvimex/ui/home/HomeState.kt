package app.fenvimex.ui.home

import app.fenvimex.data.alarms.LocalAlarm
import app.fenvimex.data.api.SharedAlarm

/** Главный экран — единая лента: свои будильники + чужие (пришло), с баннерами. */
// ---- Главный экран ----

data class HomeState(
    val loaded: Boolean = false,
    val own: List<LocalAlarm> = emptyList(),
    val shared: List<SharedAlarm> = emptyList(),
    val syncing: Boolean = false,
    val offline: Boolean = false,
    val error: String? = null,
)
