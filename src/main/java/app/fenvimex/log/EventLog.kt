package app.fenvimex.log

import android.content.Context
import app.fenvimex.data.DeviceStorage
import java.io.File

/**
 * Журнал того, что делали движок будильников, синхронизация и приёмники. Лежит в
 * device-protected хранилище: приёмники пишут в него и до первой разблокировки.
 */
object EventLog {
    private const val FILE = "events.log"
    /** Only the newest lines are kept; sharing the log reads this many at most. */
    private const val KEEP = 500

    @Synchronized
    fun add(context: Context, text: String) {
        val file = file(context)
        val lines = (if (file.isFile) file.readLines() else emptyList()) +
            "${TimeText.moment(System.currentTimeMillis())}  $text"
        file.writeText(lines.takeLast(KEEP).joinToString("\n", postfix = "\n"))
    }

    /** The newest [count] lines, newest first. */
    @Synchronized
    fun read(context: Context, count: Int): List<String> {
        val file = file(context)
        return if (file.isFile) file.readLines().takeLast(count).reversed() else emptyList()
    }

    private fun file(context: Context) = File(DeviceStorage.filesDir(context), FILE)
}
