/*
 * Holds a clip's id, order, `from` string, ClipKind, version and file name, serializable with
 * kotlinx.serialization.
 */
package app.fenvimex.data.alarms

import app.fenvimex.data.api.ClipKind
import kotlinx.serialization.Serializable

@Serializable
data class LocalClip(
    val id: Long,
    val order: Int,
    val from: String,
    val kind: ClipKind,
    val version: Long,
    val fileName: String,
)
