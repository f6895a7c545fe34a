package app.fenvimex.ui.access

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.fenvimex.data.alarms.AlarmEdits
import app.fenvimex.data.alarms.LocalAlarm
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.alarms.LocalPerson
import app.fenvimex.data.api.Api
import app.fenvimex.data.api.ApiError
import app.fenvimex.data.api.Invitation
import app.fenvimex.data.sync.OwnerCache
import app.fenvimex.data.sync.OwnerSnapshot
import app.fenvimex.data.sync.SyncRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State of the access screen for one alarm: the alarm itself, the people that can be
 * picked for it ([choices]) and the state of creating an invitation ([invite]).
 */
class AccessViewModel(application: Application, internal val alarmId: Long) :
    AndroidViewModel(application) {

    /** The alarm, re-read from [LocalAlarmStore] on the IO dispatcher after every store change. */
    val alarm: StateFlow<LocalAlarm?> =
        LocalAlarmStore.changes
            // The read runs on IO; the state is set on the main thread, where Compose collects it.
            .map { withContext(Dispatchers.IO) { LocalAlarmStore.get(application, alarmId) } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, LocalAlarmStore.get(application, alarmId))

    /** The people to pick from, reloaded from [OwnerCache] after every cache change. */
    val choices: StateFlow<OwnerSnapshot> =
        OwnerCache.changes
            .map { withContext(Dispatchers.IO) { OwnerCache.load(application) } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, OwnerCache.load(application))

    init {
        // Refresh failures are ignored; cancellation still propagates.
        viewModelScope.launch {
            try {
                SyncRepository.refreshPeople(application)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }

    fun setPeople(people: List<LocalPerson>) {
        AlarmEdits.setPeople(getApplication(), alarmId, people)
    }

    private val _invite: MutableStateFlow<InviteState> = MutableStateFlow(InviteState())
    val invite: StateFlow<InviteState> = _invite.asStateFlow()

    /**
     * Syncs first when the alarm is missing locally or has unsynced changes, then creates an
     * invitation for the alarm's server id and passes it to [onReady].
     */
    fun createInvitation(onReady: (Invitation) -> Unit) {
        // A second call while one is running is ignored, so repeated taps create only one
        // invitation.
        if (_invite.value.inviting) return
        // Clears the previous error so a retry starts clean.
        _invite.update { it.copy(inviting = true, error = null) }
        viewModelScope.launch {
            try {
                val app: Application = getApplication()
                if (LocalAlarmStore.get(app, alarmId)?.hasLocalChanges != false) SyncRepository.sync(app)
                // Re-read after the sync, since the alarm read before it may have had no server id
                // yet. A missing id counts as an IOException and gets the connection message.
                val serverId = LocalAlarmStore.get(app, alarmId)?.serverId
                    ?: throw IOException("alarm $alarmId is not on the server")
                val invitation = Api.get(app).createInvitation(serverId)
                _invite.update { it.copy(invitation = invitation) }
                // onReady runs inside the try, so an exception it throws is reported as an invite
                // error.
                onReady(invitation)
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not turned into an error message by the broad
                // catch below.
                throw e
            } catch (e: IOException) {
                _invite.update { it.copy(error = "Чтобы отправить приглашение, нужен интернет") }
            } catch (e: Exception) {
                // Other failures carry the API's own message.
                _invite.update { it.copy(error = ApiError.message(e)) }
            } finally {
                // Runs on success, failure and cancellation alike, so the inviting flag never
                // stays set.
                _invite.update { it.copy(inviting = false) }
            }
        }
    }
}
