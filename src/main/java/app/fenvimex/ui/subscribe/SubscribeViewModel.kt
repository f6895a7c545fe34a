/*
 * Holds subscribe-screen state in one StateFlow, and every change is an update that copies it. On
 * creation it loads subscription info once to fill in the plans and checkout path. setCode edits
 * the code, and activate sends the trimmed code, stores the returned account, and marks success or
 * an error.
 */
package app.fenvimex.ui.subscribe

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.fenvimex.data.api.Api
import app.fenvimex.data.api.ApiError
import app.fenvimex.data.api.KeyRequest
import app.fenvimex.data.api.SubscriptionInfo
import app.fenvimex.data.session.SessionStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SubscribeViewModel(application: Application) : AndroidViewModel(application) {
  private val _state = MutableStateFlow(SubscribeState())
  val state: StateFlow<SubscribeState> = _state.asStateFlow()

  init {
    // If loading fails, the SubscribeState defaults stay, for example seatsPerKey 2 and
    // checkoutPath "/subscription".
    viewModelScope.launch {
      try {
        show(Api.get(getApplication()).subscription())
      } catch (e: CancellationException) {
        throw e // structured-concurrency: always rethrow
      } catch (_: Exception) {
        // Plans keep their defaults — the paste + activate flows still work.
      }
    }
  }

  /**
   * Typing clears any earlier error, so an old failure message does not stay on screen.
   */
  fun setCode(value: String) = _state.update { it.copy(code = value, error = null) }

  /** The absolute checkout URL. */
  fun checkoutUrl(): String = Api.absolute(_state.value.checkoutPath)

  fun activate() {
    val code = _state.value.code.trim()
    // A blank or all-space code does nothing, and a second tap while a request is in flight is
    // ignored.
    if (code.isEmpty() || _state.value.activating) return
    _state.update { it.copy(activating = true, error = null) }
    viewModelScope.launch {
      val app = getApplication<Application>()
      try {
        val user = Api.get(app).activateKey(KeyRequest(code)).user
        // Persist the refreshed account.
        SessionStore.updateAccount(app, user)
        // Clearing the code also blocks an immediate repeat activation until new text is entered.
        _state.update { it.copy(code = "", activating = false, activated = true) }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // ApiError.message turns the failure into the shown text, and activating is reset so the
        // user can retry.
        _state.update { it.copy(activating = false, error = ApiError.message(e)) }
      }
    }
  }

  private fun show(info: SubscriptionInfo) = _state.update {
    it.copy(plans = info.plans, seatsPerKey = info.seatsPerKey, checkoutPath = info.checkoutPath)
  }
}
