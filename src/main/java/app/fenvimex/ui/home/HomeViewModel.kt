package app.fenvimex.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.fenvimex.data.alarms.AlarmEdits
import app.fenvimex.data.alarms.LocalAlarm
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.api.Api
import app.fenvimex.data.api.ApiError
import app.fenvimex.data.session.SessionStore
import app.fenvimex.data.sync.OwnerCache
import app.fenvimex.data.sync.SyncRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    // Transient sync-progress state only; the data itself lives on disk.
    private val status = MutableStateFlow(SyncStatus())

    /**
     * Reads the on-disk store ([LocalAlarmStore]) and the cached account snapshot
     * ([OwnerCache]), re-emitting whenever either changes. A background refresh thus just
     * writes to disk and this recomposes — there is no in-memory alarm list to invalidate.
     */
    val state: StateFlow<HomeState> = combine(
        LocalAlarmStore.changes, OwnerCache.changes, status
    ) { _, _, s ->
        // The read runs on IO; the state is set on the main thread, where Compose collects it.
        withContext(Dispatchers.IO) {
            // Alarms are ordered by hour, then minute, so 6:30 comes before 7:05.
            HomeState(
                true,
                own = LocalAlarmStore.all(application).sortedWith(compareBy({ it.hour }, { it.minute })),
                shared = OwnerCache.load(application).shared,
                syncing = s.syncing, offline = s.offline, error = s.error,
            )
        }
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HomeState())

    /** Background refresh: syncs, then reloads the account. */
    fun refresh() {
        // A second call while a sync is running returns here, so repeated taps never start
        // overlapping syncs.
        if (status.value.syncing) return
        status.update { it.copy(syncing = true) }
        viewModelScope.launch {
            val app = getApplication<Application>()
            try {
                SyncRepository.sync(app)
                try {
                    val resp = Api.get(app).me()
                    SessionStore.updateAccount(app, resp.user)
                } catch (e: CancellationException) {
                    // Rethrown so the catch-all below does not swallow cancellation of the
                    // coroutine.
                    throw e
                } catch (e: Exception) {
                    // Account reload is best-effort; the sync itself succeeded.
                }
                // A full reset also clears any offline or error flag left by an earlier failed
                // refresh.
                status.value = SyncStatus()
            } catch (e: CancellationException) {
                // Syncing must be cleared on cancellation too; otherwise the guard above would
                // block every later refresh.
                status.value = SyncStatus(); throw e
            } catch (e: IOException) {
                // This branch comes before the general Exception one, so I/O failures show as
                // offline rather than as an error message.
                status.value = SyncStatus(offline = true)
            } catch (e: Exception) {
                status.value = SyncStatus(error = ApiError.message(e))
            }
        }
    }

    fun setEnabled(alarm: LocalAlarm, enabled: Boolean) {
        AlarmEdits.setEnabled(getApplication(), alarm.id, enabled)
    }

    fun delete(alarm: LocalAlarm) {
        AlarmEdits.delete(getApplication(), alarm.id)
    }
}
