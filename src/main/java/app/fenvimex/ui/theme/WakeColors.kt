package app.fenvimex.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB.
 */
object WakeColors {
    val Background = Color(0xFFFBF4EA)
    val Surface = Color(0xFFFFFBF5)
    val SurfaceWarm = Color(0xFFF4E7D7)
    val Outline = Color(0xFFEADBC8)
    val Track = Color(0xFFE5DDD2)
    val Text = Color(0xFF3A2A21)
    val TextMuted = Color(0xFF86705F)
    val TextFaint = Color(0xFFA8927F)
    val Primary = Color(0xFFE07F4F)
    val PrimaryText = Color(0xFFC8683A)
    val PrimarySoft = Color(0xFFFBE0CF)
    val OnPrimarySoft = Color(0xFF9A4F2A)
    val Success = Color(0xFF6E9467)
    val SuccessText = Color(0xFF56774F)
    val SuccessSoft = Color(0xFFE1EBDA)
    val LavenderSoft = Color(0xFFE8E0F3)
    val LavenderText = Color(0xFF6D5A98)
    val Danger = Color(0xFFC8553D)
    /**
     * Alpha 0x29 is 41/255, about 16% opacity.
     */
    val CardShadow = Color(0x296E4828)
    /**
     * The Night colors are not part of WakeColorScheme, so they reach the UI only where referenced
     * directly.
     */
    val NightBackground = Color(0xFF271D30)
    val NightSurface = Color(0xFF342841)
    val NightOutline = Color(0xFF54455F)
    val NightText = Color(0xFFF7EADB)
    val NightTextMuted = Color(0xFFBFA9B8)
    val NightPrimary = Color(0xFFF09A6B)
    val NightGreeting = Color(0xFFF6D9C4)
}
