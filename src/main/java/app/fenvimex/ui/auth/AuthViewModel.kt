/*
 * Drives sign-in and registration for a Compose screen. Each public call builds a request with
 * trimmed name and email plus a manufacturer-and-model device label. submit runs that request in
 * viewModelScope and saves the returned token and user through SessionStore. busy and error expose
 * progress and failure for the UI to observe.
 */
package app.fenvimex.ui.auth

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.fenvimex.data.api.Api
import app.fenvimex.data.api.ApiError
import app.fenvimex.data.api.AuthResponse
import app.fenvimex.data.api.LoginRequest
import app.fenvimex.data.api.RegisterRequest
import app.fenvimex.data.session.SessionStore
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Runs the sign-in / register calls and, on success, stores the token and user via [SessionStore].
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {

    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun signIn(email: String, password: String) = submit {
        Api.get(getApplication()).login(LoginRequest(email.trim(), password, deviceName()))
    }

    fun register(name: String, email: String, password: String) = submit {
        Api.get(getApplication()).register(
            RegisterRequest(name.trim(), email.trim(), password, deviceName())
        )
    }

    private fun submit(call: suspend () -> AuthResponse) {
        // A second submit is ignored while one is running, so a double tap sends only one request.
        if (busy) return
        busy = true
        error = null
        viewModelScope.launch {
            try {
                val auth = call()
                SessionStore.save(getApplication(), auth.token, auth.user)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = ApiError.message(e)
            } finally {
                // This runs after success, failure and cancellation alike, so busy is reset on
                // every path.
                busy = false
            }
        }
    }

    /** Device label sent along with the auth requests. */
    private fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
}
