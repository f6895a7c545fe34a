/*
 * Holds a recorded clip file and its length in milliseconds.
 */
package app.fenvimex.ui.clip

import java.io.File

data class ClipDraft(val file: File, val durationMs: Long)
