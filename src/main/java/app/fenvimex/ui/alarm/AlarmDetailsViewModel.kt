package app.fenvimex.ui.alarm

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.fenvimex.data.alarms.AlarmEdits
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.sync.SyncRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** A single alarm, reloaded from [LocalAlarmStore] whenever the store changes. */
class AlarmDetailsViewModel(application: Application, private val alarmId: Long) :
    AndroidViewModel(application) {

    /** Re-reads this alarm on every store change.
     *
     * `alarm` is null when the store no longer has the alarm. */
    val state: StateFlow<AlarmDetailsState> = LocalAlarmStore.changes
        // The read runs on IO; the state is set on the main thread, where Compose collects it.
        .map {
            withContext(Dispatchers.IO) {
                AlarmDetailsState(loaded = true, alarm = LocalAlarmStore.get(application, alarmId))
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000),
            AlarmDetailsState())

    /** Runs a sync in the background; failures other than cancellation are ignored. */
    fun refresh() {
        // The sync runs in viewModelScope, so it is cancelled when the ViewModel is cleared. Each
        // call starts a new sync.
        viewModelScope.launch {
            try {
                SyncRepository.sync(getApplication())
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
                // Sync failed; the state keeps showing the local store.
            }
        }
    }

    /** Turns the alarm on or off. */
    fun setEnabled(enabled: Boolean) {
        // The state is not updated here. It only changes when LocalAlarmStore.changes emits.
        AlarmEdits.setEnabled(getApplication(), alarmId, enabled)
    }
}
