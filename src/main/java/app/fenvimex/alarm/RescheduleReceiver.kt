/*
 * Maps boot, package-update and time-change broadcasts to a readable reason and passes it to
 * AlarmEngine.rearmAll, ignoring any other action.
 */
package app.fenvimex.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Перевзводит все звонки после перезагрузки, смены времени или часового
 * пояса и обновления приложения.
 */
class RescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val reason = when (intent.action) {
            // Locked boot arrives before the first unlock, so rearming runs then and runs again on
            // the later BOOT_COMPLETED.
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> "перезагрузка, телефон ещё заблокирован"
            Intent.ACTION_BOOT_COMPLETED -> "перезагрузка или запуск после остановки"
            Intent.ACTION_MY_PACKAGE_REPLACED -> "приложение обновлено"
            Intent.ACTION_TIME_CHANGED -> "время изменено вручную"
            Intent.ACTION_TIMEZONE_CHANGED -> "смена часового пояса"
            else -> return
        }

        AlarmEngine.rearmAll(context, reason)
    }
}
