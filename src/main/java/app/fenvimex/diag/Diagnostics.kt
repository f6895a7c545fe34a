package app.fenvimex.diag

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Что нужно будильнику от телефона: точные будильники, уведомления, микрофон. */
object Diagnostics {
    fun checks(context: Context): List<PermissionCheck> {
        val packageUri = Uri.parse("package:${context.packageName}")
        val exactAlarms = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
        return listOf(
            PermissionCheck(
                title = "Точные будильники",
                granted = exactAlarms,
                required = true,
                settingsIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri)
                } else null,
            ),
            PermissionCheck(
                title = "Уведомления",
                granted = NotificationManagerCompat.from(context).areNotificationsEnabled(),
                required = true,
                settingsIntent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
            ),
            PermissionCheck(
                title = "Микрофон — чтобы записывать голос для близких",
                granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED,
                required = false,
                settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri),
            ),
        )
    }
}
