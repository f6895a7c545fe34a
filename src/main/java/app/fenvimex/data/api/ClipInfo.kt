/*
 * Describes one clip for JSON decoding, mapping snake_case keys onto camelCase properties.
 */
package app.fenvimex.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClipInfo(
    val id: Long,
    val kind: ClipKind,
    val status: ClipStatus,
    @SerialName("duration_ms") val durationMs: Long? = null,
    @SerialName("original_name") val originalName: String? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
