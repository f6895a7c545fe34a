/*
 * Routes preferences and files through a device-protected storage context, so they stay readable
 * before the user first unlocks the device.
 */
package app.fenvimex.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * Device-protected хранилище приложения.
 */
object DeviceStorage {
    fun context(context: Context): Context =
        context.applicationContext.createDeviceProtectedStorageContext()

    fun prefs(context: Context, name: String): SharedPreferences =
        context(context).getSharedPreferences(name, Context.MODE_PRIVATE)

    fun filesDir(context: Context): File = context(context).filesDir
}
