package app.fenvimex.ui.alarm

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.fenvimex.data.alarms.AlarmEdits
import app.fenvimex.data.alarms.LocalAlarm
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.alarms.LocalPerson
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.data.sync.OwnerCache
import app.fenvimex.data.sync.OwnerSnapshot
import app.fenvimex.data.sync.SyncRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Состояние редактора одного будильника. Хранит то, что вводит
 * пользователь, а создание, изменение и удаление идут через [AlarmEdits].
 */
class AlarmEditorViewModel(
    application: Application,
    private val alarmId: Long,
) : AndroidViewModel(application) {

    val isNew: Boolean = alarmId == NEW_ALARM

    /**
     * Read once at construction; later changes in the store do not reach these fields.
     */
    private val existing: LocalAlarm? =
        if (isNew) null else LocalAlarmStore.get(application, alarmId)

    /** True when an existing alarm was requested but is no longer stored. */
    val missing: Boolean = !isNew && existing == null

    /**
     * A new or missing alarm starts at 7:00.
     */
    var hour by mutableIntStateOf(existing?.hour ?: 7)
        private set
    var minute by mutableIntStateOf(existing?.minute ?: 0)
        private set
    var weekdays by mutableIntStateOf(existing?.weekdays ?: Weekdays.WORKDAYS)
        private set
    var people by mutableStateOf(existing?.people ?: emptyList<LocalPerson>())
        private set

    /** Текст ошибки сохранения, если она была. */
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * Снимок владельца из [OwnerCache]; перечитывается при каждом
     * изменении кэша.
     */
    val choices: StateFlow<OwnerSnapshot> =
        OwnerCache.changes
            // The read runs on IO; the state is set on the main thread, where Compose collects it.
            .map { withContext(Dispatchers.IO) { OwnerCache.load(application) } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, OwnerCache.load(application))

    init {
        // Одна попытка обновить список людей; ошибки игнорируются,
        // редактор работает с уже сохранённым списком.
        viewModelScope.launch {
            try {
                // Cancellation is rethrown so that clearing the view model still stops this
                // coroutine; only other failures are dropped.
                SyncRepository.refreshPeople(getApplication())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }


    /**
     * Values are stored as given, with no range check.
     */
    fun setTime(newHour: Int, newMinute: Int) {
        hour = newHour
        minute = newMinute
    }

    fun toggleDay(bit: Int) {
        weekdays = Weekdays.toggle(weekdays, bit)
    }

    fun updatePeople(updated: List<LocalPerson>) {
        people = updated
    }

    fun save(onSaved: (Long) -> Unit) {
        val app = getApplication<Application>()
        if (isNew) {
            val created = AlarmEdits.create(app, hour, minute, weekdays, people)
            // A null from create leaves the editor open with an error and never calls onSaved.
            if (created == null) {
                error = "Можно завести не больше 5 будильников. Удалите ненужный или измените существующий."
            } else {
                onSaved(created.id)
            }
            return
        }
        val updated = AlarmEdits.update(app, alarmId, hour, minute, weekdays, people)
        // A null result from update falls back to the requested id, so onSaved is called for every
        // existing alarm.
        onSaved(updated?.id ?: alarmId)
    }

    fun delete(onDeleted: () -> Unit) {
        AlarmEdits.delete(getApplication(), alarmId)
        // Called whether or not delete removed anything.
        onDeleted()
    }

    companion object {
        /**
         * Passing this as alarmId makes save create instead of update.
         */
        const val NEW_ALARM = -1L
    }
}
