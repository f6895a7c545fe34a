package app.fenvimex.diag

import android.content.Intent

/** One thing the app needs from the phone, and the system screen that grants it. */
data class PermissionCheck(
    val title: String,
    val granted: Boolean,
    val required: Boolean,
    val settingsIntent: Intent?,
)
