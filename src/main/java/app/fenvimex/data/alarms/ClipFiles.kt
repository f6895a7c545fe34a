package app.fenvimex.data.alarms

import android.content.Context
import app.fenvimex.data.DeviceStorage
import java.io.File

/**
 * Local clip cache, namespaced per alarm so an alarm's whole directory can be deleted when the
 * alarm is removed.
 */
object ClipFiles {
    /** Clips follow the storage location chosen by [DeviceStorage]. */
    private const val ROOT = "alarm-clips"

    /**
     * Creates the directory on every call, so callers of file() can write without checking that it
     * exists.
     */
    fun dir(context: Context, alarmId: Long): File =
        File(DeviceStorage.filesDir(context), "$ROOT/$alarmId").apply { mkdirs() }

    fun file(context: Context, alarmId: Long, fileName: String): File =
        File(dir(context, alarmId), fileName)

    /** Keep only the listed clips of an alarm. */
    fun keepOnly(context: Context, alarmId: Long, fileNames: Set<String>) {
        // An empty set deletes every clip; when the directory cannot be listed, nothing is
        // deleted.
        dir(context, alarmId).listFiles()?.forEach { if (it.name !in fileNames) it.delete() }
    }

    /** Delete an alarm's whole directory. */
    fun deleteAlarm(context: Context, alarmId: Long) {
        // Builds the path itself rather than calling dir(), which would create the directory only
        // to delete it.
        File(DeviceStorage.filesDir(context), "$ROOT/$alarmId").deleteRecursively()
    }
}
