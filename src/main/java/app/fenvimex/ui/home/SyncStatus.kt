package app.fenvimex.ui.home

/** Transient, UI-only refresh state — progress, offline and error. */
internal data class SyncStatus(
    val syncing: Boolean = false,
    val offline: Boolean = false,
    val error: String? = null,
)
