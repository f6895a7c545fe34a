package app.fenvimex.log

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Время будильника и моменты событий в том виде, в каком их показывает приложение. */
object TimeText {
    private val momentFormat = DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale.forLanguageTag("ru"))

    /** "07:30": two-digit hour and minute, the form the server uses too. */
    fun clock(hour: Int, minute: Int): String = "%02d:%02d".format(hour, minute)

    /** "16 декабря, 07:30" in the phone's time zone. */
    fun moment(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(momentFormat)
}
