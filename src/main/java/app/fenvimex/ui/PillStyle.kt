package app.fenvimex.ui

/** Which button treatment to draw. */
internal enum class PillStyle { Primary, Outline, Quiet }
