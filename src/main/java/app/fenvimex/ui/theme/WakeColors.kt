/*
 * Holds the app's fixed palette as ARGB Color constants, with day tones and a night-prefixed set.
 * Theme.kt maps part of the day set into the Material color scheme, and the remaining entries are
 * reachable only through this object.
 */
package app.fenvimex.ui.theme

import androidx.compose.ui.graphics.Color

object WakeColors {
    val background = Color(0xFFFBF4EA)
    val surface = Color(0xFFFFFBF5)
    val surfaceWarm = Color(0xFFF4E7D7)
    val outline = Color(0xFFEADBC8)
    val track = Color(0xFFE5DDD2)
    val text = Color(0xFF3A2A21)
    val textMuted = Color(0xFF86705F)
    val textFaint = Color(0xFFA8927F)
    val primary = Color(0xFFE07F4F)
    val primaryText = Color(0xFFC8683A)
    val primarySoft = Color(0xFFFBE0CF)
    val onPrimarySoft = Color(0xFF9A4F2A)
    val success = Color(0xFF6E9467)
    val successText = Color(0xFF56774F)
    val successSoft = Color(0xFFE1EBDA)
    val lavenderSoft = Color(0xFFE8E0F3)
    val lavenderText = Color(0xFF6D5A98)
    val danger = Color(0xFFC8553D)
    /**
     * This is the only entry whose alpha byte is below FF: 0x29 is 41 of 255, about 16% opacity,
     * so the shadow blends with whatever lies beneath it.
     */
    val cardShadow = Color(0x296E4828)
    val nightBackground = Color(0xFF271D30)
    val nightSurface = Color(0xFF342841)
    val nightOutline = Color(0xFF54455F)
    val nightText = Color(0xFFF7EADB)
    val nightTextMuted = Color(0xFFBFA9B8)
    val nightPrimary = Color(0xFFF09A6B)
    val nightGreeting = Color(0xFFF6D9C4)
}
