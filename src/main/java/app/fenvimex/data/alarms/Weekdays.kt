package app.fenvimex.data.alarms

import java.util.Calendar
import java.util.TimeZone

/**
 * Weekday mask helpers. Bit 0 = Monday … bit 6 = Sunday — не [java.util.Calendar]-нумерация,
 * где воскресенье = 1; [nextOccurrence] переводит сам. 0 — разовый будильник.
 */
object Weekdays {
    const val ONCE = 0
    const val WORKDAYS = 0b0011111 // пн–пт
    const val WEEKEND = 0b1100000 // сб, вс
    const val EVERY_DAY = 0b1111111

    val SHORT_NAMES = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")

    /** Bit index for Calendar.get(DAY_OF_WEEK): Mon=0, ..., Sun=6. */
    fun bitOf(calendarDay: Int): Int = (calendarDay + 5) % 7

    fun contains(mask: Int, bit: Int): Boolean = mask and (1 shl bit) != 0

    fun toggle(mask: Int, bit: Int): Int = mask xor (1 shl bit)

    /**
     * Next epoch millis for [hour]:[minute] that falls on an allowed weekday (or the next
     * occurrence for a one-off when [mask] has no weekday bits). Considers today if the time hasn't passed yet.
     */
    fun nextOccurrence(hour: Int, minute: Int, mask: Int, now: Long, timeZone: TimeZone = TimeZone.getDefault()): Long {
        val cal = Calendar.getInstance(timeZone).apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Strict <= so an alarm for the current minute lands tomorrow, never at now.
        if (cal.timeInMillis <= now) cal.add(Calendar.DAY_OF_YEAR, 1)
        // No weekday bits: a one-off fires at the next hour:minute, today or tomorrow.
        if (mask and EVERY_DAY == 0) return cal.timeInMillis
        // Seven steps cover every weekday, so any mask with a weekday bit always matches.
        repeat(7) {
            if (contains(mask, bitOf(cal.get(Calendar.DAY_OF_WEEK)))) return cal.timeInMillis
            cal.add(Calendar.DAY_OF_YEAR, 1)
            // Re-set the time after each day step so a DST shift doesn't move later days.
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, minute)
        }
        return cal.timeInMillis
    }

    /**
     * Bits above 6 are ignored, matching nextOccurrence.
     */
    fun label(mask: Int): String = when (mask and EVERY_DAY) {
        ONCE -> "один раз"
        EVERY_DAY -> "каждый день"
        WORKDAYS -> "пн–пт"
        WEEKEND -> "сб, вс"
        else -> SHORT_NAMES.filterIndexed { i, _ -> contains(mask, i) }.joinToString(", ")
    }
}
