/*
 * Reacts to the presync alarm broadcast by running SyncRepository.sync on the IO dispatcher, with
 * goAsync keeping the broadcast alive until the sync finishes, times out after eight seconds or
 * throws. Any exception, including the timeout, is logged to EventLog by class name only.
 */
package app.fenvimex.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.UserManager
import app.fenvimex.data.session.SessionStore
import app.fenvimex.data.sync.SyncRepository
import app.fenvimex.log.EventLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class PresyncReceiver : BroadcastReceiver() {

    private companion object {
        const val SYNC_TIMEOUT_MILLIS = 8_000L
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AlarmEngine.ACTION_PRESYNC) return
        val userManager = context.getSystemService(UserManager::class.java)
        // Before the first unlock, credential-protected storage is unavailable, so no sync is
        // attempted.
        if (!userManager.isUserUnlocked) return
        if (SessionStore.token(context) == null) return

        val appContext = context.applicationContext
        // goAsync lets the work outlive onReceive, and the finally block calls finish on every
        // path so the pending broadcast is always released.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withTimeout(SYNC_TIMEOUT_MILLIS) {
                    SyncRepository.sync(appContext)
                }
            } catch (e: Exception) {
                EventLog.add(appContext, "перед звонком не удалось обновить записи: ${e.javaClass.simpleName}")
            } finally {
                pending.finish()
            }
        }
    }
}
