package app.fenvimex

import app.fenvimex.data.alarms.Weekdays
import java.time.Instant
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class WeekdaysTest {
    private val utc = TimeZone.getTimeZone("UTC")
    private fun at(text: String) = Instant.parse(text).toEpochMilli()
    private fun next(hour: Int, minute: Int, mask: Int, now: String) =
        Weekdays.nextOccurrence(hour, minute, mask, at(now), utc)

    @Test
    fun aOneOffRingsTodayIfItsTimeIsStillAheadElseTomorrow() {
        val wednesday = "2026-12-16T08:00:00Z"
        assertEquals(at("2026-12-16T09:30:00Z"), next(9, 30, Weekdays.ONCE, wednesday))
        assertEquals(at("2026-12-17T07:00:00Z"), next(7, 0, Weekdays.ONCE, wednesday))
        // The current minute is already gone.
        assertEquals(at("2026-12-17T08:00:00Z"), next(8, 0, Weekdays.ONCE, "2026-12-16T08:00:30Z"))
        // Bits above Sunday are no weekday: still a one-off.
        assertEquals(at("2026-12-16T09:30:00Z"), next(9, 30, 1 shl 7, wednesday))
    }

    @Test
    fun aRepeatingAlarmWaitsForItsNextWeekday() {
        // Friday evening: workdays go on on Monday, the weekend starts on Saturday.
        assertEquals(at("2026-12-21T07:00:00Z"), next(7, 0, Weekdays.WORKDAYS, "2026-12-18T20:00:00Z"))
        assertEquals(at("2026-12-19T07:00:00Z"), next(7, 0, Weekdays.WEEKEND, "2026-12-18T20:00:00Z"))
        // Wednesdays only, Wednesday after the time: a week later; before it: today.
        assertEquals(at("2026-12-23T07:00:00Z"), next(7, 0, 1 shl 2, "2026-12-16T08:00:00Z"))
        assertEquals(at("2026-12-16T07:00:00Z"), next(7, 0, 1 shl 2, "2026-12-16T06:00:00Z"))
        // Sunday is bit 6.
        assertEquals(at("2026-12-20T07:00:00Z"), next(7, 0, 1 shl 6, "2026-12-16T08:00:00Z"))
    }
}
