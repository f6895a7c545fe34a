package app.fenvimex.diag

import android.app.NotificationManager
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/** Громкость потока будильника, режим «Не беспокоить» и куда идёт звук. */
data class AudioStatus(
    val current: Int,
    val min: Int,
    val max: Int,
    val dnd: DndMode,
    val bluetoothOutput: Boolean,
) {
    /** The lowest level that is not quiet: the upper half of the range. */
    private val comfortable: Int get() = (min + max + 1) / 2

    val isMinimum: Boolean get() = current <= min
    val isQuiet: Boolean get() = current < comfortable

    companion object {
        private const val STREAM = AudioManager.STREAM_ALARM
        private val bluetoothTypes = setOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_HEARING_AID,
        )

        fun read(context: Context): AudioStatus {
            val audio = context.getSystemService(AudioManager::class.java)
            val notifications = context.getSystemService(NotificationManager::class.java)
            return AudioStatus(
                current = audio.getStreamVolume(STREAM),
                min = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) audio.getStreamMinVolume(STREAM) else 0,
                max = audio.getStreamMaxVolume(STREAM),
                dnd = DndMode.from(notifications.currentInterruptionFilter),
                bluetoothOutput = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in bluetoothTypes },
            )
        }

        fun set(context: Context, level: Int) {
            val status = read(context)
            context.getSystemService(AudioManager::class.java)
                .setStreamVolume(STREAM, level.coerceIn(status.min, status.max), 0)
        }

        /** Brings a quiet alarm up to the lowest level that is not quiet. */
        fun raise(context: Context) {
            val status = read(context)
            if (status.isQuiet) set(context, status.comfortable)
        }
    }
}
