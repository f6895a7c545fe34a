/*
 * Serializable clip entry in a playlist; the snake_case JSON keys map onto camelCase properties.
 */
package app.fenvimex.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaylistClip(
    val id: Long,
    val order: Int,
    val from: String,
    val kind: ClipKind,
    @SerialName("duration_ms") val durationMs: Long? = null,
    val version: Long,
    @SerialName("download_url") val downloadUrl: String,
)
