package app.fenvimex.ui.settings

import android.content.Context

import app.fenvimex.data.session.SignOut

// Sign out from the settings screen.
internal suspend fun settingsSignOut(context: Context) {
  // Suspends the caller until SignOut.run returns, so it must be called from a coroutine.
  SignOut.run(context)
}
