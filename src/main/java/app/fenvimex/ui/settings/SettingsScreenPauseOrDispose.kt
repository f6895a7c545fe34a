package app.fenvimex.ui.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Pause/dispose result of the settings screen's resume effect; it does nothing.
class SettingsScreenPauseOrDispose(private val scope: LifecycleResumePauseEffectScope) :
  LifecyclePauseOrDisposeEffectResult {
  /**
   * Runs when the screen pauses or the effect leaves composition. It keeps no state, so there is
   * nothing to undo.
   */
  override fun runPauseOrOnDisposeEffect() {
  }
}
