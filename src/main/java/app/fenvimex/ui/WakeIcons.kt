/*
 * Builds a fixed set of 24x24 vector icons once, as fields of a singleton, from path-data strings.
 * Each field calls one of two private builders: stroke draws outlines with round caps and joins at
 * a given line width, and filled paints the path's interior. Both builders paint in solid black.
 */
package app.fenvimex.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Hand-built stroke and fill icons, all on a 24dp / 24x24 viewport.
 */
object WakeIcons {

    /**
     * The viewport matches the 24dp default size, so one path unit is one dp, and width is
     * measured in those units, 2 by default.
     */
    private fun stroke(pathData: String, width: Float = 2f): ImageVector =
        ImageVector.Builder(
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).addPath(
            pathData = addPathNodes(pathData),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = width,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()

    /**
     * Sets a fill and no stroke, so closed subpaths come out as solid shapes; only the media
     * glyphs use it.
     */
    private fun filled(pathData: String): ImageVector =
        ImageVector.Builder(
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).addPath(
            pathData = addPathNodes(pathData),
            fill = SolidColor(Color.Black),
        ).build()

    // ---------- navigation / chrome ----------

    val back = stroke("M15,18L9,12L15,6")
    /**
     * Mirrors back about x = 12, so each 15 becomes 9 and each 9 becomes 15.
     */
    val chevronRight = stroke("M9,18L15,12L9,6")
    /**
     * Uses a 2.4 line width, heavier than the default of 2.
     */
    val plus = stroke("M12,5V19M5,12H19", 2.4f)

    /** Share — a three-dot node connected by two arms. */
    val share = stroke(
        "M8.6,13.5L15.4,17.5M15.4,6.5L8.6,10.5" +
            "M15,5a3,3 0 1,0 6,0a3,3 0 1,0 -6,0M3,12a3,3 0 1,0 6,0a3,3 0 1,0 -6,0" +
            "M15,19a3,3 0 1,0 6,0a3,3 0 1,0 -6,0",
    )

    /** Settings — three slider rows, each with a knob. */
    val settings = stroke(
        "M4,6H14M18,6H20M4,12H8M12,12H20M4,18H16" +
            "M14,6a2,2 0 1,0 4,0a2,2 0 1,0 -4,0M8,12a2,2 0 1,0 4,0a2,2 0 1,0 -4,0" +
            "M16,18a2,2 0 1,0 4,0a2,2 0 1,0 -4,0",
    )

    // ---------- content glyphs ----------

    val envelope = stroke("M6,5H18A3,3 0 0,1 21,8V16A3,3 0 0,1 18,19H6A3,3 0 0,1 3,16V8A3,3 0 0,1 6,5ZM3,8L12,14L21,8")

    /**
     * Z closes the body, while the two arcs of radius 5 and 9 stay open subpaths.
     */
    val speaker = stroke("M11,5L6,9H3V15H6L11,19ZM15.5,8.5A5,5 0 0,1 15.5,15.5M18.5,5.5A9,9 0 0,1 18.5,18.5")

    val mic = stroke("M12,3A3,3 0 0,1 15,6V11A3,3 0 0,1 9,11V6A3,3 0 0,1 12,3ZM5,11A7,7 0 0,0 19,11M12,18V21")

    // ---------- actions ----------

    val arrowUp = stroke("M12,19V5M5,12L12,5L19,12")
    /**
     * Flips arrowUp about y = 12, so each 19 becomes 5 and each 5 becomes 19.
     */
    val arrowDown = stroke("M12,5V19M5,12L12,19L19,12")
    /** Redo — a circular arrow with its head at the top left. */
    val redo = stroke("M3,12A9,9 0 1,0 6,5.3L3,8M3,3V8H8")
    /**
     * Each M starts a new subpath, so the five pieces are not joined by lines.
     */
    val trash = stroke("M4,7H20M10,11V17M14,11V17M6,7L7,20H17L18,7M9,7V4H15V7")
    val copy = stroke("M11,9H18A2,2 0 0,1 20,11V18A2,2 0 0,1 18,20H11A2,2 0 0,1 9,18V11A2,2 0 0,1 11,9ZM5,15V5A2,2 0 0,1 7,3H17")
    val lock = stroke("M7,11H17A2,2 0 0,1 19,13V19A2,2 0 0,1 17,21H7A2,2 0 0,1 5,19V13A2,2 0 0,1 7,11ZM8,11V7A4,4 0 0,1 16,7V11")

    // ---------- media ----------

    val play = filled("M8,5V19L19,12Z")
    /**
     * Two bars closed with Z, each 3 units wide (7 to 10 and 14 to 17).
     */
    val pause = filled("M7,5H10V19H7ZM14,5H17V19H14Z")
    /**
     * A square from 7 to 17, 10 units on each side, centered on 12.
     */
    val stop = filled("M7,7H17V17H7Z")

    /**
     * The circle, centered at (8,15) with radius 4, is drawn as two half arcs, because an arc that
     * ends where it starts draws nothing.
     */
    val key = stroke("M4,15a4,4 0 1,0 8,0a4,4 0 1,0 -8,0M11,12L20,3M17,6L20,9M15,8L17,10")
    /**
     * The circles are centered at (6,18) and (17,16), so the stems at x = 9 and x = 20 meet their
     * right edges.
     */
    val music = stroke("M9,18V5L20,3V16M3,18a3,3 0 1,0 6,0a3,3 0 1,0 -6,0M14,16a3,3 0 1,0 6,0a3,3 0 1,0 -6,0")
}
