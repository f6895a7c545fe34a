/*
 * Fetches the invitation for the given code as soon as the view model is created and exposes
 * progress as a read-only StateFlow of AcceptInviteState. That fetch ends by clearing loading and
 * setting either the invitation or an error message. Accept runs later on demand: it holds busy
 * while its request runs and passes the resulting shared alarm to a callback instead of storing it
 * in state.
 */
package app.fenvimex.ui.invite

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.fenvimex.data.api.Api
import app.fenvimex.data.api.ApiError
import app.fenvimex.data.api.SharedAlarm

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import retrofit2.HttpException

/**
 * Загружает приглашение по коду и принимает его.
 */
class AcceptInviteViewModel(
    application: Application,
    private val code: String,
) : AndroidViewModel(application) {

    /**
     * Starts with loading set, so the screen waits until the fetch in init finishes either way.
     */
    private val mutableState = MutableStateFlow(AcceptInviteState())
    val state: StateFlow<AcceptInviteState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            try {
                val inv = Api.get(ctx).invitation(code)
                mutableState.update { it.copy(loading = false, invitation = inv) }
            } catch (thrown: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not shown as an error.
                throw thrown
            } catch (thrown: Exception) {
                // A 404 means no invitation matches the code, so it gets its own message.
                val msg = if (thrown is HttpException && thrown.code() == 404) {
                    "Приглашение не найдено — проверьте код"
                } else {
                    ApiError.message(thrown)
                }
                mutableState.update { it.copy(loading = false, error = msg) }
            }
        }
    }

    /** Принять приглашение. При успехе — колбэк с общим будильником. */
    fun accept(onAccepted: (SharedAlarm) -> Unit) {
        // Ignores repeat calls while an accept request is still running.
        if (state.value.busy) return
        // Clears any earlier error so a retry does not keep showing the previous failure.
        mutableState.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            try {
                val response = Api.get(ctx).acceptInvitation(code)
                onAccepted(response.alarm)
            } catch (thrown: CancellationException) {
                throw thrown
            } catch (thrown: Exception) {
                mutableState.update { it.copy(error = ApiError.message(thrown)) }
            } finally {
                // Runs after success, failure and cancellation alike, so busy is always reset.
                mutableState.update { it.copy(busy = false) }
            }
        }
    }
}
