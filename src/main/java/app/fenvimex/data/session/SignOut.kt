package app.fenvimex.data.session

import android.content.Context

import androidx.work.WorkManager

import app.fenvimex.alarm.AlarmEngine
import app.fenvimex.data.alarms.ClipFiles
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.api.Api
import app.fenvimex.data.rings.RingHistory
import app.fenvimex.data.sync.OwnerCache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Leaving an account wipes everything that belonged to it, not just the token.
 *
 * The scheduled alarms are cancelled and their clip files deleted, then the alarm store, ring
 * history and owner cache are cleared and pending work is cancelled, so the next sign-in starts
 * from nothing.
 *
 * The server is told first and its failure ignored, so a device that cannot reach it can still
 * sign out.
 */
object SignOut {

    suspend fun run(context: Context) {
        withContext(Dispatchers.IO) {
            // Runs before SessionStore.clear at the end, so the token is still stored while this
            // call is made.
            runCatching { Api.get(context).logout() }

            // Ids come from the store, so alarms must be cancelled before it is cleared.
            for (alarm in LocalAlarmStore.all(context)) {
                AlarmEngine.cancel(context, alarm.id)
                ClipFiles.deleteAlarm(context, alarm.id)
            }
            LocalAlarmStore.clear(context)
            RingHistory.clear(context)
            OwnerCache.clear(context)
            WorkManager.getInstance(context).cancelAllWork()
        }
        SessionStore.clear(context)
    }
}
